/*
 * Tests place search over Overpass. Category chips in MainActivity list places in the map box,
 * nodes and ways are read into Poi values, and a list of mirrors is tried in turn with the one
 * that answered remembered for the next query.
 */
package com.obmedor.app

import com.obmedor.app.TestSupport.HAGERSTOWN
import com.obmedor.app.TestSupport.press
import com.obmedor.app.TestSupport.texts
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Each body is queued as one reply, with JSON sent as 200 and anything else as 500, and the
     * single overpass.url points at this server.
     */
    private fun MockWebServer.use(vararg bodies: String): MockWebServer = apply {
        bodies.forEach { enqueue(MockResponse().setResponseCode(if (it.startsWith("{")) 200 else 500).setBody(it)) }
        System.setProperty("overpass.url", url("/api/interpreter").toString())
    }

    @Test
    fun categoryChipListsThePlacesInTheMapBox() {
        val s = MockWebServer().use(
            """{"elements":[{"type":"node","id":7,"lat":39.9,"lon":-77.6,"tags":{"name":"Stop A"}}]}""",
            """{"elements":[]}""", "down")
        TestSupport.agreeToAll()
        TestSupport.setFix(HAGERSTOWN.latitude, HAGERSTOWN.longitude)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        press(a, "Truck Stops")
        TestSupport.idleUntil { !a.busy }
        assertTrue(texts(a).contains("Stop A - Truck Stops"))
        // One marker per place, with the category's glyph and colour.
        assertEquals(listOf(MapView.Marker(LatLng(39.9, -77.6), "\u26FD", Category.TRUCK_STOP.color)), a.map.layer("pois"))
        val q = URLDecoder.decode(s.takeRequest().body.readUtf8().removePrefix("data="), "UTF-8")
        // The first query covers a box 100 km around the fix, written as south, west, north, east.
        val box = Box.around(HAGERSTOWN, 100_000.0)
        assertTrue(q, q.contains("""node["amenity"="fuel"]["hgv"="yes"](${box.south},${box.west},${box.north},${box.east})"""))

        press(a, "Truck Wash")
        TestSupport.idleUntil { !a.busy }
        assertTrue(texts(a).contains("No Truck Wash found here. Zoom out to look further."))

        // Zooming out once widens the box before the third query, which fails.
        press(a, "-")
        press(a, "Diesel")
        TestSupport.idleUntil { !a.busy }
        assertEquals("OpenStreetMap place servers are busy. Try again in a minute.", ShadowToast.getTextOfLatestToast())
        // The first takeRequest skips the Truck Wash query and the second reads the Diesel one.
        // Its south edge must lie half a box height further south than the first box.
        val wide = URLDecoder.decode(s.takeRequest().let { s.takeRequest() }.body.readUtf8(), "UTF-8")
        assertTrue(wide.contains("(${box.south - (box.north - box.south) / 2},"))
    }

    @Test
    fun searchReadsNodesAndWaysWithTheirCentre() = runBlocking {
        // A way has no lat/lon of its own and takes its centre, and a place without a name is
        // called CAT Scales.
        MockWebServer().use("""{"elements":[{"type":"node","id":1,"lat":40.0,"lon":-77.0,"tags":{"name":"Scale"}},
            {"type":"way","id":2,"center":{"lat":40.1,"lon":-77.1},"tags":{}}]}""")
        assertEquals(listOf(
            Poi("node/1", "Scale", Category.CAT_SCALE, LatLng(40.0, -77.0)),
            Poi("way/2", "CAT Scales", Category.CAT_SCALE, LatLng(40.1, -77.1))
        ), searchPlaces(Category.CAT_SCALE, Box(39.0, -78.0, 41.0, -76.0)))
    }

    @Test
    fun overpassTriesMirrorsInTurnAndRemembersTheOneThatAnswered() {
        // down answers 500, broken answers 200 with a remark and no elements, and good answers
        // properly. The first query tries each once before good answers, and the second goes
        // straight to good, giving counts of 1, 1 and 2.
        val down = MockWebServer().use("down", "down")
        val broken = MockWebServer().use(*Array(2) { """{"remark":"runtime error: out of memory"}""" })
        val good = MockWebServer().use("""{"elements":[]}""", """{"elements":[1]}""")
        System.setProperty("overpass.url", listOf(down, broken, good).joinToString(",") { it.url("/").toString() })
        assertEquals("[]", Overpass.query("q").getJSONArray("elements").toString())
        assertEquals("[1]", Overpass.query("q").getJSONArray("elements").toString())
        assertEquals(listOf(1, 1, 2), listOf(down, broken, good).map { it.requestCount })

        good.shutdown()
        // With good shut down and the other mirrors still failing, the query ends in the busy
        // message.
        val e = runCatching { Overpass.query("q") }.exceptionOrNull()!!
        assertEquals("OpenStreetMap place servers are busy. Try again in a minute.", e.message)
    }
}
