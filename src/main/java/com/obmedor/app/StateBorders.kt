package com.obmedor.app

import android.content.Context

/** Which state a point lies in (point-in-polygon over ring data from the state_borders.txt asset). */
object StateBorders {
    private class Ring(val code: String, val xs: DoubleArray, val ys: DoubleArray,
                       val minX: Double, val minY: Double, val maxX: Double, val maxY: Double)

    @Volatile private var rings: List<Ring>? = null

    fun load(ctx: Context) {
        if (rings != null) return
        synchronized(this) {
            // Checked again under the lock so concurrent callers parse the asset once.
            if (rings != null) return
            rings = parse(ctx.assets.open("state_borders.txt").bufferedReader().readLines())
        }
    }

    // loads rings from the given lines instead of the asset
    internal fun loadLines(lines: List<String>) { rings = parse(lines) }

    private fun parse(lines: List<String>): List<Ring> = lines.filter { it.contains('|') }.map { line ->
        val code = line.substringBefore('|')
        val pts = line.substringAfter('|').split(' ')
        val xs = DoubleArray(pts.size); val ys = DoubleArray(pts.size)
        // Lines are code|x,y x,y and a malformed number throws.
        pts.forEachIndexed { i, p -> xs[i] = p.substringBefore(',').toDouble(); ys[i] = p.substringAfter(',').toDouble() }
        Ring(code, xs, ys, xs.min(), ys.min(), xs.max(), ys.max())
    }

    /** State containing (longitude,latitude), or null. Ray casting with bounding-box reject. */
    fun stateAt(p: LatLng): String? {
        val lon = p.longitude; val lat = p.latitude
        for (r in (rings ?: return null)) {
            if (lon < r.minX || lon > r.maxX || lat < r.minY || lat > r.maxY) continue
            var inside = false
            var j = r.xs.size - 1
            for (i in r.xs.indices) {
                // Half-open test on ys counts a vertex on the ray only once, and it means ys[j]
                // differs from ys[i], so the division never hits zero.
                if ((r.ys[i] > lat) != (r.ys[j] > lat) &&
                    lon < (r.xs[j] - r.xs[i]) * (lat - r.ys[i]) / (r.ys[j] - r.ys[i]) + r.xs[i]) inside = !inside
                j = i
            }
            if (inside) return r.code
        }
        return null
    }

    data class Leg(val code: String, val meters: Double)

    /** Walk the thinned polyline and sum meters per state; a segment crossing a border is split half to each side. */
    fun statesAlong(points: List<LatLng>): List<Leg> {
        if (points.isEmpty()) return emptyList()
        val legs = mutableListOf<Leg>()
        val pts = Geo.thin(points, 1000.0)
        var cur: String? = null; var acc = 0.0
        pts.forEachIndexed { i, p ->
            val seg = if (i == 0) 0.0 else Geo.meters(pts[i - 1], p)
            // A point outside every ring stays in the previous state.
            val s = stateAt(p) ?: cur
            // On a state change the crossing segment is split evenly: acc 3000 with a 2000 m
            // crossing closes the old leg at 4000 and starts the new one at 1000.
            if (s != cur && cur != null) { legs.add(Leg(cur!!, acc + seg / 2)); acc = seg / 2 } else acc += seg
            cur = s
        }
        cur?.let { legs.add(Leg(it, acc)) }
        // fold tiny middle bands (border wobble) into the previous band, and merge repeated states
        val out = mutableListOf<Leg>()
        legs.forEachIndexed { i, leg ->
            val tiny = leg.meters < 5000 && i != 0 && i != legs.lastIndex
            if (tiny) {
                if (out.isNotEmpty()) out[out.lastIndex] = out.last().copy(meters = out.last().meters + leg.meters)
            } else if (out.isNotEmpty() && out.last().code == leg.code) {
                out[out.lastIndex] = out.last().copy(meters = out.last().meters + leg.meters)
            } else out.add(leg)
        }
        return out
    }
}
