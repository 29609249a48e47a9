/*
 * Precomputes the great-circle distance from the start to each vertex, and projects a point onto
 * the polyline to give its distance along the route and off it. project depends on cumulative
 * being built in the constructor.
 */
package com.obmedor.app

import kotlin.math.cos
import kotlin.math.sqrt

/** A route's polyline with the distance along it to each vertex. */
class RouteGeometry(val points: List<LatLng>) {
    /** Metres from the start at each vertex. */
    val cumulative: DoubleArray = DoubleArray(points.size).also { c ->
        for (i in 1 until points.size) c[i] = c[i - 1] + Geo.meters(points[i - 1], points[i])
    }
    val totalM: Double get() = if (cumulative.isEmpty()) 0.0 else cumulative.last()

    /** Where [p] meets the route: metres along it, and metres off it. */
    data class Projection(val alongM: Double, val offRouteM: Double)

    /** The nearest point of the polyline to [p]. */
    fun project(p: LatLng): Projection {
        // With no points the result is 0 off; with a single point, the distance to that point.
        if (points.size < 2) return Projection(0.0, points.firstOrNull()?.let { Geo.meters(it, p) } ?: 0.0)
        // Each segment is flattened around p: metres east (x) and north (y).
        val my = 111_320.0
        // A degree of longitude shrinks with the cosine of latitude: at 60° the factor is about
        // 55,660 m.
        val mx = my * cos(Math.toRadians(p.latitude))
        var best = Projection(0.0, Double.MAX_VALUE)
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val ax = (a.longitude - p.longitude) * mx
            val ay = (a.latitude - p.latitude) * my
            val dx = (b.longitude - a.longitude) * mx
            val dy = (b.latitude - a.latitude) * my
            val len2 = dx * dx + dy * dy
            // t is the fraction along the segment to the foot of the perpendicular from p, clamped
            // so the nearest point stays on the segment; a zero-length segment uses its start.
            val t = if (len2 > 0) (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0) else 0.0
            val ox = ax + t * dx
            val oy = ay + t * dy
            val off = sqrt(ox * ox + oy * oy)
            // The strict comparison keeps the earliest segment on a tie.
            if (off < best.offRouteM) best = Projection(cumulative[i - 1] + t * (cumulative[i] - cumulative[i - 1]), off)
        }
        return best
    }
}
