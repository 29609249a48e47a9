/*
 * Shared helpers for the Robolectric tests and StartApp. They walk view trees to read and press
 * views by their text, set accepted agreements and a last known GPS fix, pump the main looper
 * until a condition holds, and build Valhalla-style route answers with encoded polylines.
 */
package com.obmedor.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Helpers the tests and the StartApp launcher share: views by text, a fix, waiting, a Valhalla answer. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Depth-first with the parent before its children, so the list follows child order.
     */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The showing dialog, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * The dialog comes first, so press searches a showing dialog rather than the activity behind
     * it.
     */
    fun roots(a: Activity): List<View> = listOfNotNull(dialog()?.window?.decorView, a.window.decorView)

    /**
     * Only shown, non-empty texts from the activity window are kept, and buttons are wrapped in
     * brackets to tell them apart from labels.
     */
    fun texts(a: Activity): List<String> = views(a.window.decorView).filterIsInstance<TextView>()
        .filter { it.isShown && it.text.isNotEmpty() }.map { if (it is Button) "[${it.text}]" else it.text.toString() }

    /** Clicks the view showing [label]; "Go@Carlisle" is the first Go after a text holding Carlisle. */
    fun press(a: Activity, label: String) {
        // With an "@" part, the search starts at the first non-button text containing it. If no
        // such text exists, indexOfFirst gives -1 and the search starts at the top.
        val (text, after) = label.split('@').let { it[0] to it.getOrNull(1) }
        // Only the first root is searched, which is the dialog when one is showing.
        val all = roots(a).first().let(::views).filterIsInstance<TextView>().filter { it.isShown }
        val from = after?.let { c -> all.indexOfFirst { it !is Button && it.text.contains(c) } } ?: 0
        // Matches exact text or text ending in a space and the label, so a glyph followed by "
        // Truck Stops" matches "Truck Stops".
        val v = all.drop(maxOf(from, 0)).firstOrNull { it.text.toString() == text || it.text.endsWith(" $text") }
            ?: error("nothing shows \"$label\"")
        v.performClick()
    }

    fun setFix(lat: Double, lon: Double, bearing: Float? = null) {
        // Grants location first, then sets a GPS last known location stamped with the current
        // time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
            bearing?.let { this.bearing = it }
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    /**
     * Writes the current agreement version for both agreements, with a synchronous commit, so
     * start-up shows no agreement dialogs.
     */
    fun agreeToAll(ctx: Context = app) = ctx.getSharedPreferences("agreements", Context.MODE_PRIVATE).edit()
        .putString("eula", ObmeDorAgreements.VERSION).putString("hold_harmless", ObmeDorAgreements.VERSION).commit()

    /** Runs the main looper until [done], while work finishes on other threads. */
    fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
        // done is checked after every idle, so a condition already true returns after one pass.
        // Otherwise the loop throws "timed out" once the given seconds have passed.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Encoded polyline format: each coordinate is a delta from the previous point, zig-zag signed,
     * written in 5-bit chunks with 63 added. For example, a delta of -1 becomes 1 and is written
     * as '@'.
     */
    fun encode(points: List<LatLng>, precision: Int): String {
        val f = Math.pow(10.0, precision.toDouble())
        val out = StringBuilder()
        var last = 0L to 0L
        for (p in points) {
            val cur = Math.round(p.latitude * f) to Math.round(p.longitude * f)
            for (d in listOf(cur.first - last.first, cur.second - last.second)) {
                // A negative value is shifted and inverted, so the low bit marks the sign.
                var v = if (d < 0) (d shl 1).inv() else d shl 1
                while (v >= 0x20) { out.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
                out.append((v + 63).toInt().toChar())
            }
            last = cur
        }
        return out.toString()
    }

    /** A one-leg Valhalla answer: a straight line from [a] to [b], a point a kilometre, [hours] long. */
    fun valhalla(a: LatLng, b: LatLng, hours: Double = 1.0): MockResponse {
        // One segment per whole kilometre and at least one, giving n+1 evenly spaced points; a 2.5
        // km line gets n = 2 and three points.
        val n = maxOf(1, (Geo.meters(a, b) / 1000).toInt())
        val pts = (0..n).map { LatLng(a.latitude + (b.latitude - a.latitude) * it / n, a.longitude + (b.longitude - a.longitude) * it / n) }
        val sec = hours * 3600
        val miles = Geo.meters(a, b) / 1609.344
        // The length is in miles to match units and the time in seconds. One depart maneuver spans
        // the whole shape, and the arrive sits on the last point.
        return MockResponse().setBody("""{"trip":{"units":"miles","summary":{"length":$miles,"time":$sec},"legs":[{"shape":"${encode(pts, 6)}",
            "maneuvers":[{"type":1,"begin_shape_index":0,"end_shape_index":$n,"time":$sec},{"type":4,"begin_shape_index":$n,"end_shape_index":$n,"time":0}]}]}}""")
    }

    val HAGERSTOWN = LatLng(39.6418, -77.7200)
    val CARLISLE = LatLng(40.2010, -77.1890)
}
