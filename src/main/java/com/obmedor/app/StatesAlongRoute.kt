package com.obmedor.app

/** The states a route runs through; empty if the borders can't be loaded. */
internal suspend fun statesAlongRoute(activity: MainActivity, route: TruckRoute): List<StateBorders.Leg> =
    try {
        // Borders load before lookup; a Throwable from either step gives an empty list.
        StateBorders.load(activity)
        StateBorders.statesAlong(route.points)
    } catch (e: Throwable) {
        emptyList()
    }
