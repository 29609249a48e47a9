/*
 * Exercises the truck profile and oversize screens and the rules behind them. It covers checking
 * and saving typed sizes, listing per-state permit needs for an oversize load, escort, police and
 * superload thresholds, and which sizes routing uses while a load is on or off.
 */
package com.obmedor.app

import android.app.Activity
import android.widget.EditText
import com.obmedor.app.TestSupport.app
import com.obmedor.app.TestSupport.press
import com.obmedor.app.TestSupport.texts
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
class ProfileTest {
    /**
     * EditTexts come in view-tree order, and the tests index them by position, so the order of
     * fields on screen matters.
     */
    private fun edits(a: Activity) = TestSupport.views(a.window.decorView).filterIsInstance<EditText>()

    @Test
    fun profileSavesTypedValuesAndRefusesA4FootHeight() {
        val a = Robolectric.buildActivity(TruckProfileActivity::class.java).setup().get()
        val e = edits(a)
        // A 4 ft height is refused with a toast, the screen stays open and nothing is saved, so
        // load still gives the default profile.
        e[0].setText("4")
        e[1].setText("0")
        press(a, "SAVE")
        assertEquals("Check height and weight - those numbers look off", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals(TruckProfile(), TruckProfile.load(app))

        // The first two fields are feet and inches, saved as 14*12+2 = 170 inches, and the other
        // five values pass straight into the next five profile fields.
        listOf("14", "2", "72000", "70", "96", "6", "2").forEachIndexed { i, v -> e[i].setText(v) }
        press(a, "Class 3 - Flammable liquids")
        press(a, "Toll roads")
        press(a, "SAVE")
        // A valid save sets RESULT_OK and finishes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        assertEquals(TruckProfile(170, 72_000, 70, 96, 6, 2, setOf("3"), avoidTolls = true), TruckProfile.load(app))
    }

    @Test
    fun oversizeScreenFromTheProfileShowsPermitsAndTheProfileReportsTheChange() {
        val c = Robolectric.buildActivity(TruckProfileActivity::class.java).setup()
        press(c.get(), "OVERSIZE / OVERWEIGHT  →")
        // The intent the profile screen started is replayed to build the oversize screen it asked
        // for.
        val o = Robolectric.buildActivity(OversizeActivity::class.java, shadowOf(c.get()).nextStartedActivity).setup().get()
        assertTrue(texts(o).contains("Load off: routes use your saved truck profile."))
        press(o, "Oversize load on")
        // 168 inches is a 14'0" width, which the permit line below compares with the 8'6" legal
        // width.
        edits(o)[0].setText("168")
        press(o, "SAVE")
        val t = texts(o)
        // Each state is a heading followed by its permit line, its escort line and the shared
        // daylight text, and there must be 49 headings of the form "Name (XX)".
        val md = t.indexOf("Maryland (MD)")
        assertTrue(t[md + 1].startsWith("Permit needed: Width 14'0\" (legal 8'6\")"))
        assertEquals("Escorts: 1 • High pole: no • Police: no • Superload: no", t[md + 2])
        assertEquals(OversizeRules.get(app).daylight, t[md + 3])
        assertEquals(49, t.count { Regex(""".+ \([A-Z]{2}\)""").matches(it) })

        // Resuming the profile screen after the change is what makes it set RESULT_OK.
        c.pause().resume()
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).resultCode)
    }

    @Test
    fun oversizeRules() {
        val rules = OversizeRules.get(app)
        // MD's rule is changed to escort widths of 12 and 16 ft and lengths of 200 and 300 ft,
        // with a police width of 0, so each threshold is easy to trace. The load is 70 ft long and
        // 162 in high.
        val r = rules.states.getValue("MD").copy(esc1W = 12.0, esc2W = 16.0, esc1L = 200.0, esc2L = 300.0, policeW = 0.0)
        fun needs(w: Int, wt: Int = 80_000, rule: StateRule = r) =
            OversizeRules.evaluate(rule, OversizeLoad(true, w, 70, 162, wt), rules)
        // Widths in inches are compared with the rule's feet: 144 is exactly 12 ft and needs no
        // escort, 150 (12.5 ft) is past esc1W, and 200 (about 16.7 ft) is past esc2W.
        assertEquals(listOf(0, 1, 2), listOf(144, 150, 200).map { needs(it).escorts })

        // At 102 in wide the load is not oversize, but at 100,000 lbs it is overweight, so a
        // permit is still needed and the first travel note starts with "Overweight only".
        val heavy = needs(102, 100_000)
        assertFalse(heavy.oversize)
        assertTrue(heavy.overweight && heavy.permit)
        assertTrue(heavy.travel.first().startsWith("Overweight only"))

        // A policeW of 0 means no police even at 240 in. With 17 ft (204 in), a width of 204 is
        // not enough and 205 is.
        assertFalse(needs(240).police)
        assertTrue(needs(205, rule = r.copy(policeW = 17.0)).police)
        assertFalse(needs(204, rule = r.copy(policeW = 17.0)).police)

        // Superload comes from a weight just above superWt or, under this rule, from a width of
        // 200 in, but not from 144 in.
        assertFalse(needs(144).superload)
        assertTrue(needs(102, r.superWt + 1).superload)
        assertTrue(needs(200).superload)
    }

    @Test
    fun routingTakesTheLargerSizesOnlyWhileTheLoadIsOn() {
        // With the load off, forRouting gives the saved profile. With it on, each size becomes the
        // larger of the two: height 174 over 160, weight 120,000 over 90,000, length 95 over 90,
        // width 168. Hazmat stays from the profile.
        TruckProfile(heightInches = 160, weightLbs = 90_000, lengthFeet = 95, hazmat = setOf("8")).save(app)
        OversizeLoad(false, 168, 90, 174, 120_000).save(app)
        assertEquals(TruckProfile.load(app), TruckProfile.forRouting(app))
        OversizeLoad(true, 168, 90, 174, 120_000).save(app)
        assertEquals(TruckProfile(174, 120_000, 95, 168, hazmat = setOf("8")), TruckProfile.forRouting(app))
    }
}
