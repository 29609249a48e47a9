/*
 * Builds an in-memory index of road limit records from a gzipped JSON asset, grouped into
 * 0.25-degree latitude/longitude cells, and answers box and route queries against it. load streams
 * the asset once under a mutex and caches the map in cells. inBox and onRoute read that cache and
 * return empty lists until load has finished. readItem and parse both pass their fields through
 * make, so the streaming path and the JSONObject path build records the same way.
 */
package com.obmedor.app

import android.content.Context
import android.util.JsonReader
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Road limit signs loaded from a gzipped JSON asset, indexed by coarse
 * lat/lon cells.
 */
object RoadLimits {
    private const val ASSET = "road_limits.dat"
    /**
     * Coarse cell size in degrees. FINE is a separate 0.005-degree grid used only for the route
     * proximity test in onRoute.
     */
    private const val CELL = 0.25
    private const val FINE = 0.005

    private val lock = Mutex()
    @Volatile private var cells: Map<Long, List<RoadLimit>>? = null
    var count = 0
        private set

    /**
     * Packs the two floored cell indices into one Long. For example, lat 40.1 and lon -75.3 give
     * floor(160.4)=160 and floor(-301.2)=-302, so the key is 16000000 - 302 = 15999698.
     */
    internal fun key(lat: Double, lon: Double): Long =
        floor(lat / CELL).toLong() * 100000 + floor(lon / CELL).toLong()

    suspend fun load(ctx: Context): Map<Long, List<RoadLimit>> {
        // Fast path without the lock. The cache is checked again inside withLock, so concurrent
        // first callers parse the asset only once.
        cells?.let { return it }
        return lock.withLock {
            cells ?: withContext(Dispatchers.Default) {
                val m = HashMap<Long, MutableList<RoadLimit>>()
                var n = 0
                // A missing or broken asset leaves whatever was read so far.
                runCatching {
                    ctx.assets.open(ASSET).use { raw ->
                        JsonReader(GZIPInputStream(raw, 65536).bufferedReader()).use { r ->
                            val intern = HashMap<String, String>()
                            r.beginObject()
                            while (r.hasNext()) {
                                if (r.nextName() != "items") {
                                    r.skipValue()
                                    continue
                                }
                                r.beginArray()
                                while (r.hasNext()) {
                                    val item = readItem(r, intern)
                                    m.getOrPut(key(item.sign.latitude, item.sign.longitude)) { mutableListOf() }.add(item)
                                    n++
                                }
                                r.endArray()
                            }
                            r.endObject()
                        }
                    }
                }
                // Whatever was collected is cached, including a partial result after a failure,
                // and the asset is not read again.
                count = n; cells = m; m
            }
        }
    }

    internal fun readItem(r: JsonReader, shared: HashMap<String, String>): RoadLimit {
        var a = 0.0
        var o = 0.0
        var w: Int? = null
        var s: String? = null
        var h = 0
        var nm = ""
        var g = ""
        var k = 1
        var t = 0
        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "a" -> a = r.nextDouble()
                "g" -> g = r.nextString()
                "h" -> h = r.nextInt()
                "k" -> k = r.nextInt()
                // road names repeat often in the file - share one String
                // instance per distinct value
                "n" -> nm = r.nextString().let { shared.getOrPut(it) { it } }
                "o" -> o = r.nextDouble()
                "s" -> s = r.nextString()
                "t" -> t = r.nextInt()
                "w" -> w = r.nextInt()
                else -> r.skipValue()
            }
        }
        r.endObject()
        // The tons label is interned in the same table as road names.
        return make(a, o, w, s, h, nm, g, k, t) { shared.getOrPut(it) { it } }
    }

    /**
     * Shared by both parsers. An empty seasonal string becomes null, showSign is true only for 1,
     * and a null weight gives a null tons label.
     */
    private inline fun make(
        lat: Double,
        lon: Double,
        lbs: Int?,
        seasonal: String?,
        hazmat: Int,
        name: String,
        encodedLine: String,
        showSign: Int,
        trucks: Int,
        intern: (String) -> String = { it }
    ): RoadLimit =
        RoadLimit(
            LatLng(lat, lon),
            lbs,
            lbs?.let { intern(tons(it)) },
            seasonal?.takeIf { it.isNotEmpty() },
            hazmat,
            name,
            encodedLine,
            showSign == 1,
            trucks
        )

    fun parse(root: JSONObject): List<RoadLimit> {
        // A missing items key yields an empty list. Array entries that are not objects are
        // dropped, a missing w gives a null weight, and a missing s or n reads as an empty string.
        val arr = root.optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                make(
                    o.optDouble("a"),
                    o.optDouble("o"),
                    if (o.has("w")) o.optInt("w") else null,
                    o.optString("s"),
                    o.optInt("h", 0),
                    o.optString("n"),
                    o.optString("g"),
                    o.optInt("k", 1),
                    o.optInt("t", 0)
                )
            }
        }
    }

    /**
     * Rounds to one decimal and drops the decimal when it is whole. For example, 5000 gives 2.5
     * and "2.5 TONS", while 80000 gives 40.0 and "40 TONS".
     */
    fun tons(lbs: Int): String {
        val t = lbs / 2000.0
        val r = Math.round(10 * t) / 10.0
        return ((if (abs(r - Math.rint(r)) < 0.05) Math.rint(r).toLong().toString()
            else String.format(Locale.US, "%.1f", r)) + " TONS")
    }

    /** Every limit sign inside the box. */
    fun inBox(box: Box): List<RoadLimit> {
        val idx = cells ?: return emptyList()
        val out = ArrayList<RoadLimit>()
        // Starts at the cell edge at or below south and west. Each lookup uses the cell centre, so
        // floating drift in cy and cx cannot floor into the neighbouring cell.
        var cy = floor(box.south / CELL) * CELL
        while (cy <= box.north) {
            var cx = floor(box.west / CELL) * CELL
            while (cx <= box.east) {
                idx[key(cy + CELL / 2, cx + CELL / 2)]?.forEach {
                    // Cells stick out past the box edges, so each sign is still tested against the
                    // box.
                    if (box.contains(it.sign)) out.add(it)
                }
                cx += CELL
            }
            cy += CELL
        }
        return out
    }

    /**
     * Limits that block this truck and whose sign and both line ends lie
     * close to the route.
     */
    fun onRoute(route: TruckRoute, truck: TruckProfile): List<RoadLimit> {
        val cells = cells ?: return emptyList()
        val keys = HashSet<Long>()
        // Coarse candidate cells are the 3x3 block around each point of the route thinned with
        // 2000.0, plus the final point.
        for (p in Geo.thin(route.points, 2000.0) + route.points.last())
            for (dy in -1..1) for (dx in -1..1)
                keys.add(key(p.latitude + dy * CELL, p.longitude + dx * CELL))
        val near = HashSet<Long>()
        // Fine 0.005-degree squares around points thinned with 200.0, keyed as row * 1000000 +
        // column.
        for (p in Geo.thin(route.points, 200.0) + route.points.last()) {
            val fy = floor(p.latitude / FINE).toLong()
            val fx = floor(p.longitude / FINE).toLong()
            for (dy in -1..1) for (dx in -1..1)
                near.add((fy + dy) * 1_000_000 + (fx + dx))
        }
        fun onSquares(p: LatLng) = near.contains(
            floor(p.latitude / FINE).toLong() * 1_000_000 + floor(p.longitude / FINE).toLong())
        // Because keys is a set, each coarse cell is visited once. A limit passes only if it
        // blocks the truck, its sign and both line ends fall in the fine squares, and both ends
        // project with offRouteM below 25.0.
        return keys.flatMap { cells[it] ?: emptyList() }.filter {
            it.blocks(truck) &&
            onSquares(it.sign) &&
            it.line.size >= 2 && onSquares(it.line.first()) && onSquares(it.line.last()) &&
            route.geometry.project(it.line.first()).offRouteM < 25.0 &&
            route.geometry.project(it.line.last()).offRouteM < 25.0
        }
    }
}
