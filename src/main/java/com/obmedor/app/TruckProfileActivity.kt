/*
 * Builds the truck profile form entirely in code, pre-filled from TruckProfile.load, and keeps
 * each input widget in a field so saveAndClose can read the values back later. Saving parses every
 * number with a default, rejects implausible height or weight with a toast, then stores the
 * profile and returns RESULT_OK. The oversize section only shows a summary. onResume refreshes
 * that summary each time the screen becomes visible, including on return from OversizeActivity,
 * and sets RESULT_OK when the stored oversize settings have changed. Small builder helpers give
 * every header, note, number field and switch the same styling.
 */
package com.obmedor.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton

/** Truck profile: dimensions, hazmat, avoid options. */
class TruckProfileActivity : AppCompatActivity() {

    private lateinit var heightFt: EditText
    private lateinit var heightIn: EditText
    private lateinit var weight: EditText
    private lateinit var length: EditText
    private lateinit var width: EditText
    private lateinit var axles: EditText
    private lateinit var trailers: EditText
    /**
     * Keyed by hazmat code rather than label, so the keys of the checked boxes can be saved
     * directly as the profile's hazmat set.
     */
    private val hazmatBoxes = mutableMapOf<String, CheckBox>()
    private lateinit var avoidTolls: SwitchCompat
    private lateinit var avoidFerries: SwitchCompat
    private lateinit var avoidDirt: SwitchCompat
    private lateinit var preferInterstates: SwitchCompat
    private lateinit var oversizeNote: TextView
    /**
     * Stays null until the first onResume, which lets onResume tell the initial load apart from a
     * later change.
     */
    private var lastOversize: OversizeLoad? = null
    /**
     * Resolved lazily, so the color lookup happens on first use inside onCreate and not while the
     * activity object is being constructed.
     */
    private val textColor by lazy { ContextCompat.getColor(this, R.color.text_main) }
    private val dimColor by lazy { ContextCompat.getColor(this, R.color.text_dim) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val p = TruckProfile.load(this)

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(40))
        }

        col.addView(header("Truck Profile", 26f))
        col.addView(note("Routes avoid low bridges, weight limits and truck-restricted roads for these numbers."))

        col.addView(header("Height", 18f))
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Splits the stored total inches with integer division and remainder, e.g. 162 becomes
            // 13 ft and 6 in.
            heightFt = number(p.heightInches / 12, "ft")
            heightIn = number(p.heightInches % 12, "in")
            addView(heightFt, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(heightIn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })

        col.addView(header("Gross weight (lbs)", 18f))
        weight = number(p.weightLbs, "lbs").also { col.addView(it) }

        col.addView(header("Total length (ft)", 18f))
        length = number(p.lengthFeet, "ft").also { col.addView(it) }

        col.addView(header("Width (in)", 18f))
        width = number(p.widthInches, "in").also { col.addView(it) }

        col.addView(header("Axles", 18f))
        axles = number(p.axles, "axles").also { col.addView(it) }

        col.addView(header("Trailers", 18f))
        trailers = number(p.trailers, "trailers").also { col.addView(it) }

        col.addView(header("Hazmat cargo", 18f))
        // Each box starts checked only when its code is already in the saved hazmat set.
        for ((label, code) in TruckProfile.HAZMAT_TYPES) {
            hazmatBoxes[code] = CheckBox(this).apply {
                text = label
                setTextColor(textColor)
                textSize = 17f
                isChecked = code in p.hazmat
            }.also { col.addView(it) }
        }

        col.addView(header("Avoid", 18f))
        avoidTolls = switch("Toll roads", p.avoidTolls).also { col.addView(it) }
        avoidFerries = switch("Ferries", p.avoidFerries).also { col.addView(it) }
        avoidDirt = switch("Dirt roads", p.avoidDirtRoads).also { col.addView(it) }

        col.addView(header("Roads", 18f))
        preferInterstates = switch("Stay on interstates (backroads only when needed)", p.preferInterstates)
            .also { col.addView(it) }

        col.addView(header("Oversize load", 18f))
        oversizeNote = note("").also { col.addView(it) }
        col.addView(MaterialButton(this).apply {
            text = "OVERSIZE / OVERWEIGHT  →"
            textSize = 16f
            setOnClickListener {
                // No result callback is registered here, because onResume re-reads the oversize
                // settings when this screen comes back.
                startActivity(OversizeActivity.intent(this@TruckProfileActivity, null))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)).apply { topMargin = dp(6) })

        col.addView(MaterialButton(this).apply {
            text = "SAVE"
            textSize = 18f
            setBackgroundColor(ContextCompat.getColor(this@TruckProfileActivity, R.color.accent))
            setTextColor(Color.BLACK)
            setOnClickListener { saveAndClose() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)).apply { topMargin = dp(24) })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@TruckProfileActivity, R.color.panel_solid))
            addView(col)
        })
    }

    override fun onResume() {
        super.onResume()
        val o = OversizeLoad.load(this)
        // Set on every resume, so the summary reflects whatever OversizeActivity stored.
        oversizeNote.text = if (o.on)
            "ON: ${o.summary()}. Routes use these numbers."
        else
            "Off. Turn on for wide, long, tall or heavy loads to see permits, pilot cars, high pole and travel hours per state."
        // Report a change only after the first load, i.e. when the oversize screen altered it
        if (o != lastOversize) {
            if (lastOversize != null) setResult(Activity.RESULT_OK)
            lastOversize = o
        }
    }

    /**
     * Blank text, non-digits or a number too large for Int all make toIntOrNull return null, so
     * the default is used, e.g. "" gives def. A leading minus still parses as a negative value.
     */
    private fun intOr(e: EditText, def: Int) = e.text.toString().trim().toIntOrNull() ?: def

    private fun saveAndClose() {
        // Inches part is clamped to 0..11 before combining with feet
        val inches = intOr(heightFt, 13) * 12 + intOr(heightIn, 6).coerceIn(0, 11)
        // hazmat holds the codes of the checked boxes only, so it is empty when nothing is ticked.
        val profile = TruckProfile(
            heightInches = inches,
            weightLbs = intOr(weight, 80_000),
            lengthFeet = intOr(length, 72),
            widthInches = intOr(width, 102),
            axles = intOr(axles, 5),
            trailers = intOr(trailers, 1),
            hazmat = hazmatBoxes.filterValues { it.isChecked }.keys,
            avoidTolls = avoidTolls.isChecked,
            avoidFerries = avoidFerries.isChecked,
            avoidDirtRoads = avoidDirt.isChecked,
            preferInterstates = preferInterstates.isChecked
        )
        // Anything outside physically plausible rig ranges gets fixed rather than saved.
        if (profile.heightInches !in 60..216 || profile.weightLbs !in 1_000..200_000) {
            Toast.makeText(this, "Check height and weight - those numbers look off", Toast.LENGTH_LONG).show()
            return
        }
        profile.save(this)
        // RESULT_OK tells the caller that the stored profile changed.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun header(t: String, size: Float) = TextView(this).apply {
        text = t
        textSize = size
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(textColor)
        setPadding(0, dp(16), 0, dp(4))
    }

    private fun note(t: String) = TextView(this).apply {
        text = t
        textSize = 14f
        setTextColor(dimColor)
    }

    /**
     * The number input type brings up a numeric keyboard. Values are still parsed defensively in
     * intOr.
     */
    private fun number(value: Int, hintText: String) = EditText(this).apply {
        setText(value.toString())
        hint = hintText
        inputType = InputType.TYPE_CLASS_NUMBER
        textSize = 22f
        setTextColor(textColor)
        setHintTextColor(dimColor)
    }

    private fun switch(label: String, on: Boolean) = SwitchCompat(this).apply {
        text = label
        textSize = 17f
        setTextColor(textColor)
        isChecked = on
        setPadding(0, dp(8), 0, dp(8))
    }

    /**
     * Converts density-independent pixels to pixels for the current screen and truncates the
     * result, e.g. 20dp at density 2.0 gives 40px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    ).toInt()
}
