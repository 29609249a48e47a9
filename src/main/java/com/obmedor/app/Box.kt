package com.obmedor.app

import kotlin.math.PI
import kotlin.math.cos

/** A latitude/longitude rectangle. */
data class Box(val south: Double, val west: Double, val north: Double, val east: Double) {

    /**
     * Inclusive on every edge. With west greater than east, no point is contained.
     */
    fun contains(p: LatLng): Boolean =
        p.latitude in south..north && p.longitude in west..east

    companion object {
        /** A square reaching roughly [meters] out from a point in each direction. */
        fun around(c: LatLng, meters: Double): Box {
            // About 111,320 m per degree of latitude. For example, 1,000 m is about 0.009°.
            val dLat = meters / 111_320.0
            // A degree of longitude shrinks with cos(latitude). The 0.01 floor keeps the division
            // finite near the poles.
            val dLng = meters / (111_320.0 * cos(c.latitude * PI / 180).coerceAtLeast(0.01))
            return Box(c.latitude - dLat, c.longitude - dLng, c.latitude + dLat, c.longitude + dLng)
        }

        /** The rectangle holding all the given points, padded by [padM] meters. */
        fun of(points: List<LatLng>, padM: Double = 0.0): Box {
            // minOf throws on an empty list, so at least one point is required.
            var s = points.minOf { it.latitude }
            var w = points.minOf { it.longitude }
            var n = points.maxOf { it.latitude }
            var e = points.maxOf { it.longitude }
            if (padM > 0) {
                val a = around(LatLng(s, w), padM)
                val b = around(LatLng(n, e), padM)
                s = a.south; w = a.west; n = b.north; e = b.east
            }
            return Box(s, w, n, e)
        }
    }
}
