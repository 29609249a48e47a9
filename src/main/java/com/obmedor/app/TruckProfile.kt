/*
 * Holds the truck's dimensions in US units with derived metric values. The profile is saved to and
 * loaded from one private SharedPreferences file, under keys named after the properties. load
 * fills any absent key from a default TruckProfile, so the fallbacks always match the constructor
 * defaults.
 */
package com.obmedor.app

import android.content.Context
import kotlin.math.roundToInt

/** The rig's saved size, weight, hazmat classes and road choices. */
data class TruckProfile(
    val heightInches: Int = 162,
    val weightLbs: Int = 80_000,
    val lengthFeet: Int = 72,
    val widthInches: Int = 102,
    val axles: Int = 5,
    val trailers: Int = 1,
    /** Codes from [HAZMAT_TYPES]. */
    val hazmat: Set<String> = emptySet(),
    val avoidTolls: Boolean = false,
    val avoidFerries: Boolean = false,
    val avoidDirtRoads: Boolean = false,
    val preferInterstates: Boolean = false
) {
    /**
     * Each conversion rounds to the nearest whole unit: 162 in gives 411 cm, 72 ft gives 2,195 cm
     * and 80,000 lb gives 36,287 kg.
     */
    val heightCm: Int get() = (heightInches * 2.54).roundToInt()
    val widthCm: Int get() = (widthInches * 2.54).roundToInt()
    val lengthCm: Int get() = (lengthFeet * 30.48).roundToInt()
    val weightKg: Int get() = (weightLbs * 0.45359237).roundToInt()

    fun save(ctx: Context) {
        // apply updates memory at once and writes to disk in the background; each key here must
        // match the one read in load.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            putInt("heightInches", heightInches)
            putInt("weightLbs", weightLbs)
            putInt("lengthFeet", lengthFeet)
            putInt("widthInches", widthInches)
            putInt("axles", axles)
            putInt("trailers", trailers)
            putStringSet("hazmat", hazmat)
            putBoolean("avoidTolls", avoidTolls)
            putBoolean("avoidFerries", avoidFerries)
            putBoolean("avoidDirtRoads", avoidDirtRoads)
            putBoolean("preferInterstates", preferInterstates)
            apply()
        }
    }

    companion object {
        private const val PREFS = "truck_profile"

        /** The nine US hazard classes: label and code. */
        val HAZMAT_TYPES: List<Pair<String, String>> = listOf(
            "Class 1 - Explosives" to "1",
            "Class 2 - Gases" to "2",
            "Class 3 - Flammable liquids" to "3",
            "Class 4 - Flammable solids" to "4",
            "Class 5 - Oxidizers and organic peroxides" to "5",
            "Class 6 - Toxic and infectious" to "6",
            "Class 7 - Radioactive" to "7",
            "Class 8 - Corrosive" to "8",
            "Class 9 - Miscellaneous" to "9"
        )

        /** The saved profile; missing keys fall back to the defaults. */
        fun load(ctx: Context): TruckProfile {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A fresh instance supplies the defaults, so changing a default in the constructor
            // changes the fallback too.
            val d = TruckProfile()
            // toSet gives the profile its own set instead of the one SharedPreferences returns;
            // the !! relies on the non-null default passed in.
            return TruckProfile(
                heightInches = p.getInt("heightInches", d.heightInches),
                weightLbs = p.getInt("weightLbs", d.weightLbs),
                lengthFeet = p.getInt("lengthFeet", d.lengthFeet),
                widthInches = p.getInt("widthInches", d.widthInches),
                axles = p.getInt("axles", d.axles),
                trailers = p.getInt("trailers", d.trailers),
                hazmat = p.getStringSet("hazmat", d.hazmat)!!.toSet(),
                avoidTolls = p.getBoolean("avoidTolls", d.avoidTolls),
                avoidFerries = p.getBoolean("avoidFerries", d.avoidFerries),
                avoidDirtRoads = p.getBoolean("avoidDirtRoads", d.avoidDirtRoads),
                preferInterstates = p.getBoolean("preferInterstates", d.preferInterstates)
            )
        }
    }
}
