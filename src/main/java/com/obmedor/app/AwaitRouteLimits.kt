package com.obmedor.app

/** Road limits that apply to this profile along a route. */
internal suspend fun awaitRouteLimits(route: TruckRoute, profile: TruckProfile): List<RoadLimit> =
    RoadLimits.onRoute(route, profile)
