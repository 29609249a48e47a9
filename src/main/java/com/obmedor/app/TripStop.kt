package com.obmedor.app

/** A destination or a stop on the way. */
data class TripStop(val name: String, val location: LatLng)
