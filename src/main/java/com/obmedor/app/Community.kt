/*
 * Builds one note from a place's name, optional category label and optional notes, then posts it
 * as a form with the point's coordinates through the shared HTTP client on the IO dispatcher. A
 * failed response throws IOException with the server's body, or the status code when the body is
 * blank.
 */
package com.obmedor.app

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/** Places added by drivers, sent as anonymous OpenStreetMap notes. */
object Community {
    /**
     * The notes.url system property, when set, replaces the API base.
     */
    private val base get() = System.getProperty("notes.url") ?: "https://api.openstreetmap.org"

    suspend fun addPlace(name: String, category: Category?, where: LatLng, notes: String) = withContext(Dispatchers.IO) {
        // Example: "Lot", Parking and "gate 4" give "Truck place: Lot\nParking\ngate 4"; blank
        // notes and a null category are left out.
        val text = listOfNotNull(name, category?.label, notes.ifBlank { null })
            .joinToString("\n", prefix = "Truck place: ")
        val form = FormBody.Builder()
            .add("lat", where.latitude.toString())
            .add("lon", where.longitude.toString())
            .add("text", text)
            .build()
        Router.http.newCall(Request.Builder().url("$base/api/0.6/notes.json")
            .header("User-Agent", "ObmeDor/1.0 (truck navigation app)").post(form).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException(resp.body?.string()?.trim().orEmpty().ifEmpty { "Couldn't send (${resp.code})" })
        }
    }
}
