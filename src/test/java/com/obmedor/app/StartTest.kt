/*
 * Checks start-up behaviour. It covers the two agreement dialogs on a first run and their absence
 * on the next, refusal of bad licence keys, the key prompt once a trial is over, and that
 * options-menu switches show their saved state and act at once.
 */
package com.obmedor.app

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import com.obmedor.app.TestSupport.app
import com.obmedor.app.TestSupport.press
import com.obmedor.app.TestSupport.texts
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Counts buttons whose text is exactly a chip's glyph and label, so 0 means home is not
     * showing.
     */
    private fun chips(a: MainActivity) = texts(a).count { t -> Category.chips.any { t == "[${it.glyph} ${it.label}]" } }

    @Test
    fun freshInstallAsksBothAgreementsThenShowsHomeAndASecondStartSkipsThem() {
        val a = start()
        for (title in listOf("End User License Agreement", "Hold Harmless and Indemnity Agreement")) {
            TestSupport.idleUntil { true }
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(shadowOf(d).title.endsWith(title))
            val accept = d.getButton(DialogInterface.BUTTON_POSITIVE)
            assertFalse(accept.isEnabled)
            press(a, "I have read and understand this")
            assertTrue(accept.isEnabled)
            accept.performClick()
        }
        assertNull(TestSupport.dialog())
        assertEquals(Category.chips.size, chips(a))
        // A second start reads the saved agreements and shows home without any dialog.
        val again = start()
        assertNull(TestSupport.dialog())
        assertEquals(Category.chips.size, chips(again))
    }

    @Test
    fun badKeysAreRefusedAndAnEndedTrialAsksForAKey() {
        // Three keys are tried: a blank one, a malformed one, and a well-formed payload.signature
        // pair signed with a freshly generated EC key. All must be refused with a reason.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val payload = "Driver".toByteArray()
        val signed = Signature.getInstance("SHA256withECDSA").run { initSign(other.private); update(payload); sign() }
        val b64 = Base64.getUrlEncoder().withoutPadding()
        for (key in listOf(" ", "not-a-key", b64.encodeToString(payload) + "." + b64.encodeToString(signed))) {
            val result = ObmeDorLicense.enter(app, key)
            assertFalse(key, result.ok)
            assertTrue(result.reason.isNotEmpty())
        }
        val prefs = app.getSharedPreferences("license", Context.MODE_PRIVATE)
        // A refused key leaves nothing saved under "key".
        assertFalse(prefs.contains("key"))

        // todayDays counts in days, so a start 30 days back makes allowed false.
        prefs.edit().putInt("trialStart", HeirloomKey.todayDays() - 30).commit()
        assertFalse(ObmeDorLicense.allowed(app))
        TestSupport.agreeToAll()
        val a = start()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Your trial has ended", shadowOf(d).title)
        // A malformed key keeps the dialog open with an error message, and no chips appear behind
        // it.
        TestSupport.views(d.window!!.decorView).filterIsInstance<EditText>().single().setText("AAAA.BBBB")
        press(a, "Enter")
        assertTrue(d.isShowing)
        assertEquals("That key is not valid.", shadowOf(d).message)
        assertEquals(0, chips(a))
    }

    @Test
    fun menuSwitchesStartOnAndAreSaved() {
        TestSupport.agreeToAll()
        // A bearing of 90 lets the test see truck-up rotate the map.
        TestSupport.setFix(39.6, -77.7, bearing = 90f)
        val a = start()
        fun menu() = RoboMenu(a).also { a.onCreateOptionsMenu(it) }
        // Item 0 is hours of service and item 1 is truck-up, and both start checked.
        assertTrue(menu().getItem(0).isChecked && menu().getItem(1).isChecked)
        assertEquals(90f, a.map.bearing)

        // Turning truck-up off saves the setting and sets the map back to bearing 0 at once.
        a.onOptionsItemSelected(menu().getItem(1))
        assertFalse(AppSettings.truckUp(a))
        assertEquals(0f, a.map.bearing)

        // A 12 h route gives two hours-of-service stops, and switching the setting off also clears
        // the plan already shown.
        val r = ValhallaRouter.parse(org.json.JSONObject(
            TestSupport.valhalla(TestSupport.HAGERSTOWN, TestSupport.CARLISLE, 12.0).getBody()!!.readUtf8()))
        a.route = r
        a.hosPlan = a.planHos(r)
        assertEquals(2, a.hosPlan.size)
        a.onOptionsItemSelected(menu().getItem(0))
        assertFalse(AppSettings.hosOn(a))
        assertFalse(menu().getItem(0).isChecked)
        assertEquals(emptyList<HosStop>(), a.hosPlan)
    }
}
