package com.obmedor.app

/** A place found on the map. */
data class Poi(val id: String, val name: String, val category: Category, val location: LatLng)
