/*
 * Holds one planned truck route as plain constructor values, and builds its RouteGeometry from the
 * points only when it is first needed.
 */
package com.obmedor.app

/** A planned truck route: its line, turns, totals and the elapsed time at each vertex. */
class TruckRoute(
    val points: List<LatLng>,
    val maneuvers: List<Maneuver>,
    val distanceM: Double,
    val timeSec: Double,
    val freeFlowSec: Double,
    val warnings: List<String>,
    val congestion: FloatArray,
    val vertexTimeSec: DoubleArray,
    val stopIndices: List<Int>,
    val source: String,
    val liveTraffic: Boolean
) {
    /**
     * Built from points on first access only, then kept for the life of the route.
     */
    val geometry: RouteGeometry by lazy { RouteGeometry(points) }
}
