/*
 * Runs MainActivity as a scripted session. Each press step acts, waits for background work,
 * follows any screen that opens or finishes, and then prints what is shown.
 */
package com.obmedor.app

import android.app.Activity
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric and prints what its screen shows (not part of the test run).
 * -Dfix=lat,lon sets a GPS fix; -Dpress="A|B|..." then presses what shows A, B, ... in turn:
 * "Go@Carlisle" is the Go after a text holding Carlisle, "menu:Truck up" an options menu item,
 * "type:Name=Big Lot" types into the field with that hint, "nofix" takes the location away.
 * A screen the app opens is followed until it finishes.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // fix must be two comma-separated numbers that parse as doubles.
        System.getProperty("fix")?.split(',')?.let { TestSupport.setFix(it[0].toDouble(), it[1].toDouble()) }
        val screens = mutableListOf<Activity>(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // Lets start-up work run once before the first print.
        TestSupport.idleUntil { true }
        show(screens.last(), "start")
        for (step in System.getProperty("press").orEmpty().split('|').filter { it.isNotBlank() }) {
            val a = screens.last()
            when {
                step == "nofix" -> shadowOf(TestSupport.app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
                step.startsWith("menu:") -> {
                    // A fresh RoboMenu is filled by the activity, and the item whose title equals
                    // the text after "menu:" is selected.
                    val menu = RoboMenu(a).also { a.onCreateOptionsMenu(it) }
                    a.onOptionsItemSelected((0 until menu.size()).map(menu::getItem).first { it.title == step.substring(5) })
                }
                // The hint is taken up to the first '=' and the typed text is everything after it,
                // so the text may itself contain '='.
                step.startsWith("type:") -> TestSupport.views(a.window.decorView).filterIsInstance<EditText>()
                    .first { it.hint == step.substring(5).substringBefore('=') }.setText(step.substringAfter('='))
                else -> TestSupport.press(a, step)
            }
            // Waits up to 60 s, but only while a MainActivity is busy; other screens are not
            // waited on.
            TestSupport.idleUntil(60) { (a as? MainActivity)?.busy != true }
            // Only intents naming a component are followed, and each is built into the next screen
            // with that same intent.
            shadowOf(a).nextStartedActivity?.takeIf { it.component != null }?.let {
                screens += Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
            }
            // A finishing screen is popped, and its result code and intent are handed to the
            // screen below it.
            if (a.isFinishing && screens.size > 1) {
                screens.removeAt(screens.lastIndex)
                shadowOf(screens.last()).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
                TestSupport.idleUntil(60) { (screens.last() as? MainActivity)?.busy != true }
            }
            show(screens.last(), step)
        }
    }

    private fun show(a: Activity, step: String) {
        println("== $step")
        val d = TestSupport.dialog()
        // A showing dialog is printed by its title instead of the screen texts.
        if (d != null) println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        else TestSupport.texts(a).forEach(::println)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // The toast is reset so each step prints only its own.
        ShadowToast.reset()
        // Counts the four marker layers by name and adds the route point count and the box.
        if (a is MainActivity) println("map: " + listOf("pois", "trip", "limits", "hazards").joinToString { "$it ${a.map.layer(it).size}" } +
            ", route ${a.map.route.size} points, box ${a.map.box}")
    }
}
