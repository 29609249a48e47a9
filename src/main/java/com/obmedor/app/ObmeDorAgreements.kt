package com.obmedor.app

import android.app.Activity
import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * The agreements a driver must accept before they can reach the app: the End User License Agreement
 * and the Hold Harmless and Indemnity Agreement.
 *
 * Each document is shown in full (scrollable). The box to tick is enabled only once the driver has
 * scrolled to the very end. Both must be accepted.
 *
 * Accepting is remembered for the current version of the documents: when the version changes,
 * the driver is asked again.
 */
object ObmeDorAgreements {

    /** Changes when the documents are revised, so they are shown again. */
    const val VERSION = "2026.10.23"

    private val ITEMS = listOf(
        Triple("eula", "End User License Agreement", R.raw.heirloom_eula),
        Triple("hold_harmless", "Hold Harmless and Indemnity Agreement", R.raw.heirloom_hold_harmless)
    )

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("agreements", Context.MODE_PRIVATE)

    /** Whether [name] has been accepted at the current version. */
    fun agreed(ctx: Context, name: String): Boolean =
        prefs(ctx).getString(name, null) == VERSION

    /**
     * Asks for each agreement in turn; runs [then] when the last one is accepted. Exiting at any
     * point ends the activity, so the app is never reached short of an acceptance.
     */
    fun ask(activity: Activity, then: () -> Unit, index: Int = 0) {
        // Past the last item, every agreement is accepted, so the caller may go on.
        if (index >= ITEMS.size) {
            then()
            return
        }
        val (name, title, textRes) = ITEMS[index]
        // An agreement accepted at this version is skipped without showing a dialog.
        if (agreed(activity, name)) {
            ask(activity, then, index + 1)
            return
        }

        val text = activity.resources.openRawResource(textRes)
            .bufferedReader()
            .use { it.readText() }

        // 16 dp in pixels. For example, at density 2.0 this is 32 px.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        val body = TextView(activity).apply {
            this.text = text
            setPadding(pad, pad / 2, pad, pad)
            textSize = 14f
        }
        val scroll = ScrollView(activity).apply { addView(body) }

        val hint = TextView(activity).apply {
            this.text = "Scroll to the bottom to continue."
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFFB00000.toInt())
            setPadding(pad, pad / 2, pad, 0)
        }

        // Kept disabled until the driver has reached the end of the document.
        val tick = CheckBox(activity).apply {
            this.text = "I have read and understand this"
            isEnabled = false
        }

        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 gives the scroll only the space left after the hint and
            // checkbox, so those two always stay visible.
            addView(scroll, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(hint)
            addView(tick, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(pad, 0, pad, 0) })
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Big Rig Pilot - $title")
            .setView(box)
            .setCancelable(false)
            .setPositiveButton("I Have Read and Agree", null)
            .setNegativeButton("Exit") { _, _ -> activity.finish() }
            .show()

        // getButton returns the button only once the dialog is shown.
        val accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        accept.isEnabled = false

        fun atBottom() {
            // canScrollVertically(1) is false when there is nothing further below. Once enabled,
            // the box is never disabled again.
            if (!tick.isEnabled && !scroll.canScrollVertically(1)) {
                tick.isEnabled = true
                hint.text = "You may now check the box below."
                hint.setTextColor(0xFF006600.toInt())
            }
        }

        scroll.viewTreeObserver.addOnScrollChangedListener { atBottom() }
        // A document short enough to fit gives no scroll events, so the end is also checked once
        // after layout.
        scroll.post { atBottom() }

        // Unticking the box disables the accept button again.
        tick.setOnCheckedChangeListener { _, on -> accept.isEnabled = on }

        accept.setOnClickListener {
            // The version is stored, so changing VERSION makes agreed() false and the document is
            // shown again.
            prefs(activity).edit()
                .putString(name, VERSION)
                .putLong("${name}_when", System.currentTimeMillis())
                .apply()
            dialog.dismiss()
            // The next agreement is shown only after this one is accepted.
            ask(activity, then, index + 1)
        }
    }
}
