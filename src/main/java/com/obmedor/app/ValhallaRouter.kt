/*
 * Plans truck routes by posting a Valhalla truck-costing request to each configured server in turn
 * and turning the JSON reply into a TruckRoute. route builds the payload with request, retries
 * transient failures with a pause, and hands a successful body to parse. parse joins every leg's
 * polyline into one point list and maps maneuver codes through actionFor and sign blocks through
 * signText. It also spreads each maneuver's time over its vertices so every point gets an
 * elapsed-time estimate.
 */
package com.obmedor.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Truck-routing client: Valhalla's `truck` costing over OpenStreetMap data, with
 * height/width/length/weight/axle/hazmat sent as costing options. The OSM-DE instance is
 * tried first and the relay after it.
 */
object ValhallaRouter {

    private const val MILE_M = 1609.344
    private const val TRIES = 2

    /**
     * A getter, so the list is rebuilt on every access; a comma-separated "route.url" system
     * property replaces the built-in list entirely.
     */
    private val SERVERS get() = System.getProperty("route.url")?.split(',') ?: listOf(
        "https://valhalla1.openstreetmap.de/route",
        // Relay endpoint; left out when no relay address is set.
        "https://route-relay.example".trimEnd('/').let { if (it.isBlank()) null else "$it/api/route" },
    ).filterNotNull()

    /** Best-effort truck route; throws RouteException with a driver-facing message. */
    fun route(origin: LatLng, dest: LatLng, truck: TruckProfile, headingDeg: Float? = null, stops: List<LatLng> = emptyList()): TruckRoute {
        // Built once, so every attempt on every server sends the same body.
        val payload = request(origin, dest, truck, headingDeg, stops).toString()
        var lastError: Exception? = null
        for (endpoint in SERVERS) {
            // Try each server more than once, pausing before any attempt that follows a failure.
            repeat(TRIES) {
                // lastError is shared across servers, so after the first failure every later
                // attempt sleeps, the first try on the next server included; two servers at two
                // tries each mean at most four calls and three pauses.
                if (lastError != null) Thread.sleep(1500)
                try {
                    Router.http.newCall(
                        Request.Builder()
                            .url(endpoint)
                            .header("User-Agent", "ObmeDor/1.0 (truck navigation app)")
                            .post(payload.toRequestBody("application/json".toMediaType()))
                            .build(),
                    ).execute().use { resp ->
                        val text = resp.body?.string().orEmpty()
                        // A non-local return out of the inline use and repeat blocks, which ends
                        // route at once.
                        if (resp.isSuccessful) return parse(JSONObject(text))
                        // A definitive no-route is not transient - surface it instead of retrying.
                        val err = runCatching { JSONObject(text) }.getOrNull()
                        // Only a 4xx reply whose body parses as JSON with an error_code counts as
                        // final; a 5xx or unparseable body reaches error(), whose
                        // IllegalStateException is caught below and retried.
                        if (err != null && err.has("error_code") && resp.code in 400..499)
                            throw RouteException(friendlyError(err))
                        error("Route server busy (${resp.code})")
                    }
                } catch (e: RouteException) {
                    // Rethrown ahead of the general catch so neither server-reported failures nor
                    // RouteExceptions from parse are retried.
                    throw e
                } catch (e: Exception) {
                    lastError = e
                }
            }
        }
        // Reached only after every attempt on every server failed; the last recorded exception's
        // message is appended.
        throw RouteException(
            "Couldn't reach the route server. Check your connection. (${lastError?.message.orEmpty()})",
        )
    }

    private fun location(p: LatLng, type: String) = JSONObject()
        .put("lat", p.latitude).put("lon", p.longitude).put("type", type)

    /**
     * Every location is a "break", with any stops placed in list order between origin and
     * destination.
     */
    internal fun request(origin: LatLng, dest: LatLng, truck: TruckProfile, headingDeg: Float?, stops: List<LatLng>): JSONObject {
        val locations = JSONArray()
        locations.put(location(origin, "break").also {
            // The heading is truncated to whole degrees, so 271.9 becomes 271.
            if (headingDeg != null) it.put("heading", headingDeg.toInt()).put("heading_tolerance", 45)
        })
        for (s in stops) locations.put(location(s, "break"))
        locations.put(location(dest, "break"))
        // Centimetres become metres and kilograms become tonnes, e.g. heightCm 411 gives 4.11 and
        // weightKg 36000 gives 36.0; hazmat is true for any non-empty hazmat value.
        val routeOptions = JSONObject()
            .put("height", truck.heightCm / 100.0)
            .put("width", truck.widthCm / 100.0)
            .put("length", truck.lengthCm / 100.0)
            .put("weight", truck.weightKg / 1000.0)
            .put("axle_count", truck.axles)
            .put("hazmat", truck.hazmat.isNotEmpty())
            // Avoid settings drop the preference to zero; otherwise a neutral 0.5.
            .put("use_tolls", if (truck.avoidTolls) 0.0 else 0.5)
            .put("use_ferry", if (truck.avoidFerries) 0.0 else 0.5)
            .put("exclude_unpaved", truck.avoidDirtRoads)
        // Adds highway and truck-route preferences on top of the avoid settings above.
        if (truck.preferInterstates) routeOptions
            .put("use_highways", 1.0).put("use_truck_route", 1.0)
            .put("use_living_streets", 0.0).put("use_tracks", 0.0)
        // Units and language go both at the top level and inside directions_options.
        return JSONObject()
            .put("locations", locations)
            .put("costing", "truck")
            .put("costing_options", JSONObject().put("truck", routeOptions))
            .put("units", "miles")
            .put("language", "en-US")
            .put("directions_options", JSONObject().put("units", "miles").put("language", "en-US"))
    }

    /**
     * optInt yields 0 when error_code is absent, which falls to the else branch and the server's
     * own "error" text.
     */
    private fun friendlyError(err: JSONObject): String = when (err.optInt("error_code")) {
        154 -> "That trip is too long for the free route server. Add a stop part way."
        171, 170 -> "That spot is too far from a road a truck can use. Drop the pin on the road."
        442, 443 -> "No truck-legal route found to that spot. Try a point on a bigger road."
        else -> err.optString("error", "No route found.")
    }

    /**
     * Any RouteException thrown here escapes route without a retry.
     */
    internal fun parse(json: JSONObject): TruckRoute {
        class Piece(val from: Int, val to: Int, val sec: Double)

        val trip = json.optJSONObject("trip") ?: throw RouteException("No truck-legal route found to that spot.")
        val legs = trip.optJSONArray("legs")
        if (legs == null || legs.length() == 0) throw RouteException("No truck-legal route found to that spot.")
        // The summary unit depends on what was requested; we ask for miles, but verify.
        val toMeters = if (trip.optString("units", "miles").startsWith("k")) 1000.0 else MILE_M

        val points = mutableListOf<LatLng>()
        val steps = mutableListOf<Maneuver>()
        val stopIndices = mutableListOf<Int>()
        // (startShapeIdx, endShapeIdx, seconds) per maneuver, for interpolating the time profile
        val manPieces = mutableListOf<Piece>()
        for (l in 0 until legs.length()) {
            val leg = legs.getJSONObject(l)
            val isLast = l == legs.length() - 1
            // Offset that turns this leg's shape indices into indices of the combined point list.
            val base = points.size
            points.addAll(Geo.decodePolyline(leg.getString("shape"), 6))
            val mans = leg.optJSONArray("maneuvers") ?: JSONArray()
            for (i in 0 until mans.length()) {
                val m = mans.getJSONObject(i)
                val type = m.optInt("type")
                val begin = base + m.optInt("begin_shape_index")
                val end = base + m.optInt("end_shape_index")
                // Every maneuver adds a time piece, even ones skipped below, so the time profile
                // covers them all.
                manPieces.add(Piece(begin, end, m.optDouble("time", 0.0)))
                val (action, modifier) = actionFor(type)
                // Only the first leg yields a depart step; a non-final leg's arrive is reported as
                // "stop".
                if (action == "depart" && l > 0) continue
                val finalAction = if (action == "arrive" && !isLast) "stop" else action
                steps.add(Maneuver(begin, finalAction, modifier,
                    instruction = m.optString("instruction"),
                    exitNumber = m.optJSONObject("sign")?.optJSONArray("exit_number_elements")
                        ?.let(::texts)?.firstOrNull(),
                    exitAnchor = m.optJSONObject("sign")?.let(::signText),
                    roadNext = m.optString("verbal_pre_transition_instruction").takeIf { it.isNotBlank() }))
            }
            // The last vertex of each non-final leg marks a stop: legs of 50 and 30 points give
            // stopIndices [49].
            if (!isLast) stopIndices.add(points.size - 1)
        }
        if (points.size < 2) throw RouteException("Route came back empty.")

        val geo = RouteGeometry(points)
        // Per-vertex elapsed time by linear interpolation across each maneuver span
        // (the polyline has no per-vertex times)
        val timeByVertex = DoubleArray(points.size)
        var t = 0.0
        var covered = 0
        // Each vertex in a piece gets the elapsed time so far plus that piece's seconds times its
        // fraction of the piece's distance: piece 10..20 of 60 s with vertex 15 halfway along gets
        // t + 30. A vertex shared by adjacent pieces takes the later piece's value.
        for (piece in manPieces) {
            // Clamping keeps indices inside the list and the end at or past the start; a
            // zero-length span puts every vertex at the piece's start time.
            val a = piece.from.coerceIn(0, points.size - 1)
            val b = piece.to.coerceIn(a, points.size - 1)
            val span = geo.cumulative[b] - geo.cumulative[a]
            for (i in a..b) {
                val frac = if (span > 0) (geo.cumulative[i] - geo.cumulative[a]) / span else 0.0
                timeByVertex[i] = t + piece.sec * frac
            }
            t += piece.sec
            covered = maxOf(covered, b)
        }
        // Any tail the maneuvers didn't cover holds the final elapsed time
        for (i in (covered + 1) until points.size) timeByVertex[i] = t

        val summary = trip.optJSONObject("summary")
        // Summary length is in the reply's units, e.g. 12.5 miles becomes 20116.8 m; zero or
        // missing falls back to the geometry's own length below.
        val distanceM = (summary?.optDouble("length", 0.0) ?: 0.0) * toMeters
        // Without a summary time the summed maneuver seconds are used.
        val durationS = summary?.optDouble("time", t) ?: t
        val warnings = buildList {
            if (summary?.optBoolean("has_toll") == true) add("Route uses toll roads")
            if (summary?.optBoolean("has_ferry") == true) add("Route uses a ferry")
            if (summary?.optBoolean("has_time_restrictions") == true)
                add("⚠ Part of this route has time-of-day truck restrictions - check signs")
        }

        // Congestion stays all zero and free-flow time equals the estimate, as no traffic data is
        // fetched.
        return TruckRoute(
            points = points,
            maneuvers = steps,
            distanceM = if (distanceM > 0) distanceM else geo.totalM,
            timeSec = durationS,
            freeFlowSec = durationS,   // OSM routing: no live traffic; free-flow == estimate
            warnings = warnings,
            congestion = FloatArray(points.size),
            vertexTimeSec = timeByVertex,
            stopIndices = stopIndices,
            source = "OpenStreetMap truck routing (no live traffic)",
            liveTraffic = false,
        )
    }

    /** Valhalla maneuver-type code -> (action, modifier). */
    internal fun actionFor(type: Int): Pair<String, String> = when (type) {
        // Codes not listed fall through to "continue".
        1, 2, 3 -> "depart" to ""
        4, 5, 6 -> "arrive" to ""
        9 -> "keep" to "right"
        10, 11 -> "turn" to "right"
        12, 13 -> "uTurn" to ""
        14, 15 -> "turn" to "left"
        16 -> "keep" to "left"
        17 -> "ramp" to ""
        18 -> "ramp" to "right"
        19 -> "ramp" to "left"
        20 -> "exit" to "right"
        21 -> "exit" to "left"
        22 -> "keep" to "middle"
        23 -> "keep" to "right"
        24 -> "keep" to "left"
        26 -> "roundaboutEnter" to ""
        27 -> "roundaboutExit" to ""
        37 -> "keep" to "right"
        38 -> "keep" to "left"
        else -> "continue" to ""
    }

    /**
     * Exit sign text from a Valhalla sign block: up to two branch names and the first
     * "toward" name, or the exit name when neither is present; null when nothing is left.
     */
    private fun signText(sign: JSONObject): String? {
        // Branch names come first, then one toward name; the exit name is used only when both gave
        // nothing.
        val parts = mutableListOf<String>()
        // e.g. "I 75 North", "E 36"   (the route-designation blocks)
        sign.optJSONArray("exit_branch_elements")
            ?.let(::texts)?.take(2)?.let(parts::addAll)
        sign.optJSONArray("exit_toward_elements")
            ?.let(::texts)?.firstOrNull()?.let(parts::add)
        sign.optJSONArray("exit_name_elements")
            ?.let(::texts)?.firstOrNull()?.let { if (parts.isEmpty()) parts.add(it) }
        // Repeated names are dropped before joining, and an empty result becomes null.
        return parts.distinct().joinToString(" / ").ifBlank { null }
    }

    /**
     * Entries that are not objects or whose text is blank are skipped.
     */
    private fun texts(arr: JSONArray): List<String> = (0 until arr.length())
        .mapNotNull { arr.optJSONObject(it)?.optString("text")?.takeIf { t -> t.isNotBlank() } }
}
