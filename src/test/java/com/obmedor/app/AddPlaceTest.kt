/*
 * Drives MainActivity's Add place form against a MockWebServer with two queued answers, a success
 * and then a 400, and checks that a place is posted as a note and that a refused note leaves the
 * form open.
 */
package com.obmedor.app

import android.widget.EditText
import com.obmedor.app.TestSupport.HAGERSTOWN
import com.obmedor.app.TestSupport.press
import com.obmedor.app.TestSupport.texts
import java.net.URLDecoder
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
class AddPlaceTest {
    @Test
    fun placeIsSentAsANoteAndARefusalKeepsTheForm() {
        val s = MockWebServer()
        s.enqueue(MockResponse().setBody("""{"type":"Feature"}"""))
        s.enqueue(MockResponse().setResponseCode(400).setBody("The note needs text and a position on the map"))
        // The trailing slash is trimmed so the path the app appends comes out as
        // /api/0.6/notes.json, as asserted below.
        System.setProperty("notes.url", s.url("").toString().trimEnd('/'))
        // Accepted agreements keep the start-up dialogs away, and the Hagerstown fix supplies the
        // position the note carries.
        TestSupport.agreeToAll()
        TestSupport.setFix(HAGERSTOWN.latitude, HAGERSTOWN.longitude)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun send(name: String) {
            press(a, "Add place")
            // Destructuring takes the first two EditTexts in view-tree order, the name field and
            // then the notes field.
            val (n, notes) = TestSupport.views(a.window.decorView).filterIsInstance<EditText>()
            n.setText(name)
            notes.setText("Room for 40 rigs")
            press(a, "Truck Parking")
            press(a, "Send")
            // Waiting for busy to clear lets the send finish, so the toast and the form state are
            // final before the asserts.
            TestSupport.idleUntil { !a.busy }
        }
        send("Big Lot")
        assertEquals("Added - thanks", ShadowToast.getTextOfLatestToast())
        // After a success the form is gone and the Add place button shows again.
        assertTrue(texts(a).contains("[Add place]"))
        val r = s.takeRequest()
        assertEquals("/api/0.6/notes.json", r.path)
        // The position is the fix as given, and -77.7200 prints as -77.72 because a Double drops
        // trailing zeros. The text lines are the prefixed name, the chosen category, then the
        // notes.
        assertEquals("lat=39.6418&lon=-77.72&text=Truck place: Big Lot\nTruck Parking\nRoom for 40 rigs",
            URLDecoder.decode(r.body.readUtf8(), "UTF-8"))

        // The second queued answer is the 400, so its body becomes the toast and the form heading
        // stays on screen.
        send("")
        assertEquals("The note needs text and a position on the map", ShadowToast.getTextOfLatestToast())
        assertTrue(texts(a).contains("Add a place where the truck is"))
    }
}
