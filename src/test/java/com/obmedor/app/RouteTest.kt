/*
 * Tests trip planning and the Valhalla route client. MainActivity runs against a MockWebServer
 * that answers place searches and route requests, and the checks cover trip text, states, blocking
 * limits, map layers and stop order. Further tests cover hours-of-service planning, the truck
 * request JSON, joining multi-leg answers, and how server errors become messages.
 */
package com.obmedor.app

import com.obmedor.app.TestSupport.CARLISLE
import com.obmedor.app.TestSupport.HAGERSTOWN
import com.obmedor.app.TestSupport.app
import com.obmedor.app.TestSupport.press
import com.obmedor.app.TestSupport.texts
import com.obmedor.app.TestSupport.valhalla
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RouteTest {
    /**
     * Every body posted to /route, in arrival order, so each test can inspect what the app sent.
     */
    private val routes = mutableListOf<JSONObject>()

    /** Overpass answers [places] by name; the route answer is a straight line from the fix to Carlisle. */
    private fun start(vararg places: Pair<String, LatLng>): MainActivity {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            // Route requests always get the same Hagerstown to Carlisle answer. Any other path is
            // treated as an Overpass search and gets one named node per place, each with id 1.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/route") valhalla(HAGERSTOWN, CARLISLE).also { routes += JSONObject(request.body.readUtf8()) }
                else MockResponse().setBody(places.joinToString(",", """{"elements":[""", "]}") { (n, p) ->
                    """{"type":"node","id":1,"lat":${p.latitude},"lon":${p.longitude},"tags":{"name":"$n"}}""" })
        }
        // Both service URLs point at one server, and the dispatcher tells them apart by path.
        System.setProperty("route.url", s.url("/route").toString())
        System.setProperty("overpass.url", s.url("/api/interpreter").toString())
        TestSupport.agreeToAll()
        TestSupport.setFix(HAGERSTOWN.latitude, HAGERSTOWN.longitude)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.tap(label: String) {
        press(this, label)
        // Waiting for busy to clear means the tap's network work and the redraw have finished
        // before the test reads the screen.
        TestSupport.idleUntil { !busy }
    }

    /**
     * The point at fraction t along the straight line, moved 0.001 degree east so it sits near the
     * route but not on it.
     */
    private fun along(t: Double) = LatLng(HAGERSTOWN.latitude + t * (CARLISLE.latitude - HAGERSTOWN.latitude),
        HAGERSTOWN.longitude + t * (CARLISLE.longitude - HAGERSTOWN.longitude) + 0.001)

    @Test
    fun goPlansATripShowingItsMilesStatesAndTheLimitsThatBlockThisTruck() {
        // A class 3 hazmat profile, so the tunnel's hazmat rule also blocks this truck.
        TruckProfile(hazmat = setOf("3")).save(app)
        val a = start("Carlisle Stop" to CARLISLE)
        a.tap("Truck Stops")
        a.tap("Go@Carlisle Stop")
        val t = texts(a)
        // The miles are the straight-line length with one decimal, and the one-hour answer shows
        // as 1 h 00 min.
        assertTrue(t.contains("%.1f mi • 1 h 00 min".format(Geo.meters(HAGERSTOWN, CARLISLE) / 1609.344)))
        assertTrue(t.contains("States: MD 10 mi, PA 37 mi"))
        val limits = t.filter { it.startsWith("Sample") }.map { it.substringBefore(" (sample)") }
        assertEquals(setOf("Sample Bridge Rd", "Sample Tunnel Rd", "Sample Main St"), limits.toSet())
        assertTrue(t.contains("Sample Tunnel Rd (sample): No hazardous materials allowed. You're set up as hazmat."))
        // 5 hazard markers and 3 limit markers are expected. The first location sent is the fix
        // itself, so the trip starts where the truck is.
        assertEquals(5, a.map.layer("hazards").size)
        assertEquals(3, a.map.layer("limits").size)
        assertEquals(HAGERSTOWN.latitude, routes.single().getJSONArray("locations").getJSONObject(0).getDouble("lat"), 0.0)
    }

    @Test
    fun goWithoutAFixPlansNothing() {
        val a = start("Carlisle Stop" to CARLISLE)
        a.tap("Truck Stops")
        // Location is taken away after the search, so Go finds no fix.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        a.tap("Go@Carlisle Stop")
        assertEquals("No location fix yet. Allow location and try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, a.route)
        // No route request is sent at all.
        assertTrue(routes.isEmpty())
    }

    @Test
    fun stopsAddedOutOfOrderAreSentInRouteOrder() {
        // Near is 30% and Far is 80% of the way along the line, and they are added Far first.
        val a = start("Carlisle Stop" to CARLISLE, "Near Stop" to along(0.3), "Far Stop" to along(0.8))
        a.tap("Truck Stops")
        a.tap("Go@Carlisle Stop")
        a.tap("Truck Stops")
        a.tap("Stop@Far Stop")
        a.tap("Truck Stops")
        a.tap("Stop@Near Stop")
        val locs = routes.last().getJSONArray("locations")
        val sent = (0 until locs.length()).map { locs.getJSONObject(it).getDouble("lat") }
        // Intermediate stops are sent in their order along the route, not in the order they were
        // added.
        assertEquals(listOf(HAGERSTOWN, along(0.3), along(0.8), CARLISLE).map { it.latitude }, sent)
        assertTrue(texts(a).contains("Trip to Carlisle Stop via Near Stop, Far Stop"))
    }

    @Test
    fun hoursOfServicePlan() {
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        // Only the total time of the straight route changes between plans.
        fun plan(hours: Double) = a.planHos(ValhallaRouter.parse(JSONObject(valhalla(HAGERSTOWN, CARLISLE, hours).getBody()!!.readUtf8())))
        // A 12 h drive gets a 30-minute break between 8 and 8.2 h and a 10-hour rest near 11 h. A
        // 7 h drive needs neither, and with the setting off there is no plan.
        assertEquals(listOf("30-minute break" to 8, "10-hour rest" to 11),
            plan(12.0).map { it.what to Math.round(it.afterSec / 3600).toInt() })
        assertTrue(plan(12.0)[0].afterSec in 8 * 3600.0..8.2 * 3600)
        assertEquals(emptyList<HosStop>(), plan(7.0))
        AppSettings.setHosOn(a, false)
        assertEquals(emptyList<HosStop>(), plan(12.0))
    }

    @Test
    fun routeRequestCarriesTheTruckAndItsRoadChoices() {
        // One via point makes three locations, start, via and end, and heading 90 is sent with the
        // first.
        val req = ValhallaRouter.request(HAGERSTOWN, CARLISLE,
            TruckProfile(avoidTolls = true, preferInterstates = true, hazmat = setOf("2")), 90f, listOf(along(0.5)))
        val truck = req.getJSONObject("costing_options").getJSONObject("truck")
        // Sizes are sent in metres and tonnes, with the default 80,000 lbs becoming 36.287 t.
        // Avoiding tolls gives use_tolls 0 and preferring interstates gives use_highways 1.
        assertEquals("""{"height":4.11,"width":2.59,"length":21.95,"weight":36.287,"axle_count":5,"hazmat":true,""" +
            """"use_tolls":0,"use_ferry":0.5,"exclude_unpaved":false,"use_highways":1,"use_truck_route":1,"use_living_streets":0,"use_tracks":0}""",
            truck.toString())
        assertEquals(3, req.getJSONArray("locations").length())
        assertEquals(90, req.getJSONArray("locations").getJSONObject(0).getInt("heading"))
        // use_highways is written only when preferInterstates is set.
        assertFalse(ValhallaRouter.request(HAGERSTOWN, CARLISLE, TruckProfile(), null, emptyList())
            .getJSONObject("costing_options").getJSONObject("truck").has("use_highways"))
    }

    @Test
    fun legsAreJoinedIntoOneRoute() {
        // Each leg has three points, a depart maneuver across the whole shape and an arrive at its
        // last point.
        val leg = { a: LatLng, b: LatLng, sec: Int ->
            """{"shape":"${TestSupport.encode(listOf(a, LatLng((a.latitude + b.latitude) / 2, a.longitude), b), 6)}","maneuvers":[
            {"type":1,"begin_shape_index":0,"end_shape_index":2,"time":$sec},{"type":4,"begin_shape_index":2,"end_shape_index":2,"time":0}]}"""
        }
        val mid = LatLng(40.0, -77.72)
        val r = ValhallaRouter.parse(JSONObject("""{"trip":{"legs":[${leg(HAGERSTOWN, mid, 600)},${leg(mid, CARLISLE, 1200)}]}}"""))
        // Two legs join into 6 points, with no vertex shared. The first leg's arrive becomes a
        // stop at index 2, and times run on: 600 s at the end of the first leg, then 600 + 1200 =
        // 1800 s at the finish.
        assertEquals(6, r.points.size)
        assertEquals(listOf(2), r.stopIndices)
        assertEquals(listOf("depart", "stop", "arrive"), r.maneuvers.map { it.action })
        assertEquals(listOf(0.0, 600.0, 600.0, 1800.0), listOf(0, 2, 3, 5).map { r.vertexTimeSec[it] })
        assertEquals(1800.0, r.timeSec, 0.0)
    }

    @Test
    fun routeServerErrors() {
        val s = MockWebServer()
        System.setProperty("route.url", s.url("/route").toString())
        // Error code 171 becomes a message for the driver and is not retried, so only one request
        // is made.
        s.enqueue(MockResponse().setResponseCode(400).setBody("""{"error_code":171,"error":"No suitable edges"}"""))
        val e = runCatching { ValhallaRouter.route(HAGERSTOWN, CARLISLE, TruckProfile()) }.exceptionOrNull()
        assertEquals("That spot is too far from a road a truck can use. Drop the pin on the road.", (e as RouteException).message)
        assertEquals(1, s.requestCount)

        // A 503 is retried once and then reported with its status, which makes 1 + 2 = 3 requests
        // in all.
        repeat(2) { s.enqueue(MockResponse().setResponseCode(503)) }
        val busy = runCatching { ValhallaRouter.route(HAGERSTOWN, CARLISLE, TruckProfile()) }.exceptionOrNull()
        assertEquals("Couldn't reach the route server. Check your connection. (Route server busy (503))", (busy as RouteException).message)
        assertEquals(3, s.requestCount)
    }
}
