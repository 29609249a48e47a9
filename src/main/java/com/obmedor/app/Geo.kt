/*
 * Decodes encoded polylines into points, measures haversine distance on a sphere of mean Earth
 * radius, and thins point lists with that distance; thin depends on meters, and the decoder stands
 * alone.
 */
package com.obmedor.app

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Small geometry helpers on latitude/longitude points. */
object Geo {
    private const val EARTH_M = 6_371_000.0

    /** Decodes an encoded polyline with [precision] decimal places (5 or 6). */
    fun decodePolyline(s: String, precision: Int): List<LatLng> {
        val factor = 10.0.pow(precision)
        val out = mutableListOf<LatLng>()
        var i = 0
        var lat = 0L
        var lng = 0L
        fun next(): Long {
            var result = 0L
            var shift = 0
            do {
                // Each character is offset by 63 and carries five data bits, with 0x20 set while
                // more chunks follow; chunks are packed least significant first.
                val b = s[i++].code - 63
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
            } while (b >= 0x20)
            // The low bit holds the sign: 3 decodes to -2 and 4 to 2.
            return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
        }
        while (i < s.length) {
            // Values are deltas from the previous point, latitude first, so the running sums give
            // absolute coordinates.
            lat += next()
            lng += next()
            out.add(LatLng(lat / factor, lng / factor))
        }
        return out
    }

    /** Great-circle distance in metres. */
    fun meters(a: LatLng, b: LatLng): Double {
        val r = Math.PI / 180
        val h = sin((b.latitude - a.latitude) * r / 2).pow(2) +
            cos(a.latitude * r) * cos(b.latitude * r) * sin((b.longitude - a.longitude) * r / 2).pow(2)
        // Rounding can push h just past 1, which would make asin return NaN.
        return 2 * EARTH_M * asin(sqrt(h.coerceAtMost(1.0)))
    }

    /** The first point, then each point at least [minM] from the last one kept. */
    fun thin(points: List<LatLng>, minM: Double): List<LatLng> {
        val out = mutableListOf<LatLng>()
        for (p in points) if (out.isEmpty() || meters(out.last(), p) >= minM) out.add(p)
        return out
    }
}
