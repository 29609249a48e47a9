/*
 * Checks the map data layers without the UI. It covers reading compact road-limit JSON items,
 * picking limits in a box or along a parsed route for a given truck, the rules by which a limit
 * blocks a truck, and splitting route points among US states.
 */
package com.obmedor.app

import android.util.JsonReader
import com.obmedor.app.TestSupport.CARLISLE
import com.obmedor.app.TestSupport.HAGERSTOWN
import com.obmedor.app.TestSupport.app
import java.io.StringReader
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapDataTest {
    /**
     * Each call passes a new empty HashMap, so items read here share nothing through it.
     */
    private fun read(json: String) = RoadLimits.readItem(JsonReader(StringReader(json)), HashMap())
    /**
     * The weight text is derived from w with RoadLimits.tons, so only w, h, t and s vary between
     * cases, and every limit sits at Hagerstown on Elm St.
     */
    private fun limit(w: Int? = null, h: Int = 0, t: Int = 0, s: String? = null) =
        RoadLimit(HAGERSTOWN, w, w?.let(RoadLimits::tons), s, h, "Elm St", "", true, t)
    /**
     * Parses the straight-line answer that TestSupport.valhalla builds between the two points.
     */
    private fun route(a: LatLng, b: LatLng) =
        ValhallaRouter.parse(JSONObject(TestSupport.valhalla(a, b).getBody()!!.readUtf8()))

    @Test
    fun roadLimitItemsAreRead() {
        // Single-letter keys fill the fields: a and o the position, w the weight, s the season
        // text, h the hazmat level, n the name, g the line and t the type. k of 0 becomes false,
        // and x leaves no trace in the result.
        val full = read("""{"a":40.1,"o":-77.2,"w":30000,"s":"Spring","h":2,"n":"Elm St","g":"_p~iF~ps|U_ulLnnqC","k":0,"t":1,"x":5}""")
        // A weight of 30000 lbs becomes the text "15 TONS" through tons.
        assertEquals(RoadLimit(LatLng(40.1, -77.2), 30000, "15 TONS", "Spring", 2, "Elm St", "_p~iF~ps|U_ulLnnqC", false, 1), full)
        // line is decoded from the g string, and the test expects exactly these two points.
        assertEquals(listOf(LatLng(38.5, -120.2), LatLng(40.7, -120.95)), full.line)
        val sparse = read("""{"a":1.5,"o":2.5,"s":""}""")
        // Missing keys fall back to defaults: a null weight and tons text, 0 for h and t, an empty
        // name and line, and true for the flag. An empty s reads as null.
        assertEquals(RoadLimit(LatLng(1.5, 2.5), null, null, null, 0, "", "", true, 0), sparse)
    }

    @Test
    fun limitsInABoxAndOnARoute() = runBlocking {
        // load must run first so that the queries below see the sample limits.
        RoadLimits.load(app)
        // Names are compared only up to any " (" suffix, so annotated names match their plain
        // form.
        val names = { l: List<RoadLimit> -> l.map { it.name.substringBefore(" (") }.toSet() }
        assertEquals(setOf("Sample Tunnel Rd", "Sample Market St", "Sample Main St"), names(RoadLimits.inBox(Box(39.9, -77.5, 40.05, -77.3))))
        val r = route(HAGERSTOWN, CARLISLE)
        assertEquals(setOf("Sample Bridge Rd", "Sample Main St"), names(RoadLimits.onRoute(r, TruckProfile())))
        // A hazmat profile adds Sample Tunnel Rd, so onRoute returns only the limits that block
        // the given truck.
        assertEquals(setOf("Sample Bridge Rd", "Sample Tunnel Rd", "Sample Main St"), names(RoadLimits.onRoute(r, TruckProfile(hazmat = setOf("1")))))
        // The short route ending at 39.9, -77.62 passes none of these limits, even for a hazmat
        // truck.
        assertEquals(emptySet<String>(), names(RoadLimits.onRoute(route(HAGERSTOWN, LatLng(39.9, -77.62)), TruckProfile(hazmat = setOf("1")))))
    }

    @Test
    fun limitRules() {
        // Weight blocks only when the truck is heavier: the default 80,000 lbs is over 30,000, but
        // an equal 30,000 is not.
        assertTrue(limit(w = 30000).blocks(TruckProfile()))
        assertFalse(limit(w = 30000).blocks(TruckProfile(weightLbs = 30000)))
        // h=2 blocks a class 3 hazmat truck, and h=1 does not block a non-hazmat one. t=1 blocks
        // every truck, while t=2 does not block the default one.
        assertTrue(limit(h = 2).blocks(TruckProfile(hazmat = setOf("3"))))
        assertFalse(limit(h = 1).blocks(TruckProfile()))
        assertTrue(limit(t = 1).blocks(TruckProfile()))
        assertFalse(limit(t = 2).blocks(TruckProfile()))
        assertEquals("Elm St has a seasonal weight limit of 15 TONS (30,000 lbs), Spring thaw. Your truck (80,000 lbs) is over it.",
            limit(w = 30000, s = "Spring thaw").describe(TruckProfile()))
        // Pounds are divided by 2000 and shown with at most one decimal: 15000 gives 7.5, 10100
        // gives 5.05 shown as 5.1, and 39990 gives 19.995 shown as 20.
        assertEquals(listOf("7.5 TONS", "40 TONS", "5.1 TONS", "20 TONS"), listOf(15000, 80000, 10100, 39990).map(RoadLimits::tons))
    }

    @Test
    fun statesAlongARoute() {
        // The real border lines are kept so the finally block can restore them for the state
        // checks below and for other tests.
        val lines = app.assets.open("state_borders.txt").bufferedReader().readLines()
        try {
            // Three states side by side in longitude: AA from 0 to 1, a thin CC band from 1 to
            // 1.02, and BB from 1.02 to 2, all from 0 to 1 in latitude.
            StateBorders.loadLines(listOf("AA|0,0 1,0 1,1 0,1", "CC|1,0 1.02,0 1.02,1 1,1", "BB|1.02,0 2,0 2,1 1.02,1"))
            val a = LatLng(0.5, 0.5)
            val b = LatLng(0.5, 1.5)
            // With only the two end points, CC is never sampled, and the distance is split evenly
            // between AA and BB.
            val crossing = StateBorders.statesAlong(listOf(a, b))
            assertEquals(listOf("AA", "BB"), crossing.map { it.code })
            assertEquals(crossing[0].meters, crossing[1].meters, 1e-6)
            // Points that fall inside the thin CC band still do not list CC. The per-state metres
            // must still add up to the whole length within one metre.
            val banded = StateBorders.statesAlong(listOf(a, LatLng(0.5, 0.99), LatLng(0.5, 1.01), LatLng(0.5, 1.03), b))
            assertEquals(listOf("AA", "BB"), banded.map { it.code })
            assertEquals(Geo.meters(a, b), banded.sumOf { it.meters }, 1.0)
        } finally {
            StateBorders.loadLines(lines)
        }
        // A point out at sea belongs to no state, and two points in separate parts of Michigan
        // both give MI.
        assertEquals("MD", StateBorders.stateAt(HAGERSTOWN))
        assertNull(StateBorders.stateAt(LatLng(35.0, -70.0)))
        assertEquals(listOf("MI", "MI"), listOf(LatLng(46.5, -87.5), LatLng(42.7, -84.5)).map(StateBorders::stateAt))
    }
}
