package com.obmedor.app

import android.location.Location

/** Route the truck from the current fix to the destination through the given stops. */
internal suspend fun computeRoute(
    loc: Location,
    dest: TripStop,
    profile: TruckProfile,
    heading: Float?,
    stops: List<TripStop>
): TruckRoute = Router.route(
    LatLng(loc.latitude, loc.longitude),
    dest.location,
    profile,
    heading,
    stops.map { it.location }
)
