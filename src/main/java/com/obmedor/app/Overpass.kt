package com.obmedor.app

import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Shared Overpass client (OpenStreetMap map data), rotating across several public
 * mirrors. A reply only counts if it is a JSON object without a "runtime error" remark.
 * On any mirror failure we try the next, and `preferred` remembers the one that answered.
 */
object Overpass {
    private val SERVERS get() = System.getProperty("overpass.url")?.split(',') ?: listOf(
        "https://overpass-api.de/api/interpreter",
        "https://maps.mail.ru/osm/tools/overpass/api/interpreter",
        "https://overpass.private.coffee/api/interpreter"
    )

    private val base = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).build()

    @Volatile private var preferred = 0

    /** Run [q] (an Overpass QL query, typically `[out:json];...out;`) and return the JSON. */
    fun query(q: String, readTimeoutSec: Long = 40): JSONObject {
        // newBuilder() shares the base client's connection pool and connect timeout. Only the read
        // timeout changes per call.
        val http = base.newBuilder().readTimeout(readTimeoutSec, TimeUnit.SECONDS).build()
        var lastErr: Exception? = null
        // Read once so the rotation order stays fixed even if another thread updates preferred
        // during the loop.
        val start = preferred
        for (k in SERVERS.indices) {
            // With start = 2 and three mirrors, the order tried is 2, 0, 1.
            val i = (start + k) % SERVERS.size
            try {
                http.newCall(
                    Request.Builder().url(SERVERS[i])
                        .header("User-Agent", "ObmeDor/1.0 (truck navigation app)")
                        .post(FormBody.Builder().add("data", q).build())
                        .build()
                ).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // A non-2xx status or a body that is not a JSON object fails this mirror, so
                    // the next one is tried.
                    check(resp.isSuccessful && body.trimStart().startsWith("{")) { "Overpass ${resp.code}" }
                    val json = JSONObject(body)
                    // A JSON reply whose remark reports a runtime error is rejected like a failed
                    // request.
                    if (json.optString("remark").contains("runtime error", ignoreCase = true))
                        error(json.optString("remark"))
                    // Updated only after a fully valid reply, so failing mirrors never become
                    // preferred.
                    preferred = i
                    return json
                }
            } catch (e: Exception) { lastErr = e }
        }
        // Reached only when every mirror failed. The last mirror's error is kept as the cause.
        throw IllegalStateException("OpenStreetMap place servers are busy. Try again in a minute.", lastErr)
    }
}
