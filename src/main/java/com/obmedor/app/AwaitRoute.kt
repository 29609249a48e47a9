package com.obmedor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wait for a planned route, load its road limits and state lines, then show it. */
internal suspend fun MainActivity.awaitRoute(
    planning: NavSession.Planning,
    onDone: ((TruckRoute) -> Unit)?,
    profile: TruckProfile
) {
    // The finally also runs when the result fails, so a finished planning is cleared either way.
    val r = try {
        planning.result.await()
    } finally {
        // Clear the session's planning only if it is still this one.
        if (planning.result.isCompleted && NavSession.planning === planning) NavSession.planning = null
    }
    RoadLimits.load(this)
    routeLimits = withContext(Dispatchers.Default) { awaitRouteLimits(r, profile) }
    routeStates = withContext(Dispatchers.Default) { statesAlongRoute(this@awaitRoute, r) }
    // The route is set only after its limits and states are computed.
    route = r
    hosPlan = planHos(r)
    results = emptyList()
    drawPois(emptyList())
    drawRoute(r)
    drawTripMarkers()
    // Without a callback, show the trip and fit the map to the route.
    if (onDone != null) onDone(r) else { showTrip(); fitTo(r.points) }
    maybeLoadHazards(true)
}
