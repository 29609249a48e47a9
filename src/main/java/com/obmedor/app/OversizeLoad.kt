package com.obmedor.app

import android.content.Context
import java.text.NumberFormat

/**
 * The size/weight of the load currently being hauled, saved separately from the
 * truck profile.
 *
 * When [on] is true, routing takes the LARGER of each dimension from this load and
 * the saved profile, without ever overwriting the saved profile.
 */
data class OversizeLoad(
    val on: Boolean = false,     // master switch - when false, your saved truck profile is used untouched
    val widthInches: Int = 144,  // default: 12 ft wide
    val lengthFeet: Int = 90,    // default: 90 ft long
    val heightInches: Int = 174, // default: 14'6"
    val weightLbs: Int = 100_000 // default: 100,000 lb
) {
    /** Human-readable one-liner. */
    fun summary(): String {
        // Grouping follows the device locale, e.g. 100000 becomes "100,000" in US English.
        val w = NumberFormat.getIntegerInstance().format(weightLbs)
        return "${ftIn(widthInches)} wide • $lengthFeet ft long • ${ftIn(heightInches)} high • $w lb"
    }

    companion object {
        private const val PREFS = "oversize_load"

        fun load(ctx: Context): OversizeLoad {
            // Missing keys fall back to the constructor defaults, so a never-saved load reads as
            // switched off with the default size.
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val d = OversizeLoad()
            return OversizeLoad(
                on = p.getBoolean("on", d.on),
                widthInches = p.getInt("widthInches", d.widthInches),
                lengthFeet = p.getInt("lengthFeet", d.lengthFeet),
                heightInches = p.getInt("heightInches", d.heightInches),
                weightLbs = p.getInt("weightLbs", d.weightLbs),
            )
        }

        /**
         * Integer division and remainder, e.g. 174 becomes 14'6".
         */
        fun ftIn(inches: Int): String = "${inches / 12}'${inches % 12}\""
    }

    fun save(ctx: Context) {
        // The keys must match those read in load(). apply() commits all five values in one
        // asynchronous write.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putBoolean("on", on)
            putInt("widthInches", widthInches)
            putInt("lengthFeet", lengthFeet)
            putInt("heightInches", heightInches)
            putInt("weightLbs", weightLbs)
            apply()
        }
    }
}
