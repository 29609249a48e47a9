/*
 * Walks the route's per-vertex elapsed times once and places each break and rest at the first
 * vertex that reaches its threshold, at that vertex's point. The result is empty when the HOS
 * setting is off.
 */
package com.obmedor.app

/** A planned hours-of-service stop: what, after how much driving, and where. */
data class HosStop(val what: String, val afterSec: Double, val at: LatLng)

internal const val HOS_BREAK = "30-minute break"
private const val BREAK_AFTER_SEC = 8 * 3600.0
private const val REST_AFTER_SEC = 11 * 3600.0

/**
 * US property-carrier limits along the route: a 30-minute break once 8 hours have been driven
 * and a 10-hour rest at 11 hours, after which the driving clock starts again.
 */
internal fun MainActivity.planHos(r: TruckRoute): List<HosStop> {
    if (!AppSettings.hosOn(this)) return emptyList()
    val out = mutableListOf<HosStop>()
    var shiftStart = 0.0
    var breakTaken = false
    r.vertexTimeSec.forEachIndexed { i, t ->
        if (!breakTaken && t - shiftStart >= BREAK_AFTER_SEC) {
            out += HosStop(HOS_BREAK, t, r.points[i])
            breakTaken = true
        }
        // Example: with vertices at 8.2 h and 11.1 h, the break goes at 8.2 h and the rest at 11.1
        // h; the next break then waits until 19.1 h. A single vertex that crosses both thresholds
        // gets both stops.
        if (t - shiftStart >= REST_AFTER_SEC) {
            out += HosStop("10-hour rest", t, r.points[i])
            shiftStart = t
            breakTaken = false
        }
    }
    return out
}
