/*
 * Shows and edits the saved oversize load, then lists each state's permit result from
 * OversizeRules. onCreate builds the switch and four number fields from the stored load and calls
 * showStates. save writes a new OversizeLoad and redraws the list, which rereads both the rules
 * and the load from storage. The states listed come from the intent extra when present, otherwise
 * from every state in the rules.
 */
package com.obmedor.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

/** Oversize load: its size, and per state the permit, escorts, pole, police and travel hours. */
class OversizeActivity : AppCompatActivity() {

    private lateinit var on: SwitchCompat
    private lateinit var width: EditText
    private lateinit var length: EditText
    private lateinit var height: EditText
    private lateinit var weight: EditText
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val o = OversizeLoad.load(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(40))
        }
        col.addView(label("Oversize / Overweight", 26f, bold = true))
        on = SwitchCompat(this).apply {
            text = "Oversize load on"
            textSize = 17f
            setTextColor(ContextCompat.getColor(this@OversizeActivity, R.color.text_main))
            isChecked = o.on
        }.also { col.addView(it) }
        // Each call adds its bold title and then the field to the column, so the call order sets
        // the screen order; the plain number input type allows digits only, with no sign or
        // decimal point.
        fun field(title: String, value: Int) = EditText(this).apply {
            col.addView(label(title, 18f, bold = true))
            setText(value.toString())
            hint = title
            inputType = InputType.TYPE_CLASS_NUMBER
            setTextColor(ContextCompat.getColor(this@OversizeActivity, R.color.text_main))
            col.addView(this)
        }
        width = field("Width (in)", o.widthInches)
        length = field("Length (ft)", o.lengthFeet)
        height = field("Height (in)", o.heightInches)
        weight = field("Weight (lb)", o.weightLbs)
        col.addView(button("SAVE") { save() }.apply {
            setBackgroundColor(ContextCompat.getColor(this@OversizeActivity, R.color.accent))
            setTextColor(Color.BLACK)
        })
        // The list goes after the SAVE button, so the state results sit below the form; showStates
        // refills only this container.
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { col.addView(it) }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@OversizeActivity, R.color.panel_solid))
            addView(col)
        })
        showStates()
    }

    /** Blank or non-numeric fields keep the saved value. */
    private fun save() {
        val o = OversizeLoad.load(this)
        // Example: " 96 " gives 96, while "" or "9.5" keeps the saved value.
        fun intOr(e: EditText, def: Int) = e.text.toString().trim().toIntOrNull() ?: def
        OversizeLoad(
            on = on.isChecked,
            widthInches = intOr(width, o.widthInches),
            lengthFeet = intOr(length, o.lengthFeet),
            heightInches = intOr(height, o.heightInches),
            weightLbs = intOr(weight, o.weightLbs)
        ).save(this)
        showStates()
    }

    private fun showStates() {
        list.removeAllViews()
        val rules = OversizeRules.get(this)
        val load = OversizeLoad.load(this)
        // The update and escort notes are shown even when the load is off.
        list.addView(label("Rules updated ${rules.updated}. ${rules.disclaimer}", 14f, dim = true))
        list.addView(label(rules.escortNote, 14f, dim = true))
        if (!load.on) {
            list.addView(label("Load off: routes use your saved truck profile."))
            return
        }
        // A code with no entry in the rules is skipped, so an unknown state passed in the intent
        // shows nothing.
        for (code in intent.getStringArrayListExtra(STATES) ?: rules.states.keys) {
            val r = rules.states[code] ?: continue
            // Evaluated against the saved load, not the field text, so edits show only after SAVE.
            val n = OversizeRules.evaluate(r, load, rules)
            fun yes(b: Boolean) = if (b) "yes" else "no"
            list.addView(label("${r.name} ($code)", 18f, bold = true))
            list.addView(label(if (n.permit) "Permit needed: ${n.reasons.joinToString("; ")}" else "No permit needed"))
            list.addView(label("Escorts: ${n.escorts} • High pole: ${yes(n.highPole)} • Police: ${yes(n.police)} • Superload: ${yes(n.superload)}"))
            for (t in n.travel) list.addView(label(t, 14f, dim = true))
        }
    }

    companion object {
        private const val STATES = "states"

        /** [states] null: every state in the rules; else those states, in order. */
        fun intent(ctx: Context, states: List<String>?): Intent = Intent(ctx, OversizeActivity::class.java).apply {
            // A null list leaves the extra out, and showStates then falls back to every state in
            // the rules.
            if (states != null) putStringArrayListExtra(STATES, ArrayList(states))
        }
    }
}
