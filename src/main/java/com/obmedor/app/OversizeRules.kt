/*
 * Loads the state oversize/overweight permit rules from the bundled JSON asset once and caches
 * them, then checks a given load against one state's rule to say which permits, escorts and travel
 * limits apply. `get` parses on first use and returns the cached `Loaded` after that. `evaluate`
 * reads the limits from a `StateRule` and returns a `StateNeeds`.
 */
package com.obmedor.app

import android.content.Context
import java.text.NumberFormat
import org.json.JSONObject

/**
 * State-by-state oversize/overweight permit rules, loaded from assets/oversize_rules.json.
 */
object OversizeRules {
    class Loaded(
        val updated: String,
        val disclaimer: String,
        val holidays: String,
        val daylight: String,
        val escortNote: String,
        val states: Map<String, StateRule>
    )

    /**
     * Volatile so the lock-free first read in `get` sees a `Loaded` that another thread has fully
     * built and stored.
     */
    @Volatile
    private var loaded: Loaded? = null

    fun get(ctx: Context): Loaded = loaded ?: synchronized(this) {
        // The second null check inside the lock keeps two threads that both missed the cache from
        // parsing the asset twice.
        loaded ?: parse(ctx.assets.open("oversize_rules.json").bufferedReader().use { it.readText() })
            .also { loaded = it }
    }

    fun parse(json: String): Loaded {
        val root = JSONObject(json)
        val sObj = root.getJSONObject("states")
        // A LinkedHashMap keeps the states in the order `sObj.keys()` yields their codes.
        val states = LinkedHashMap<String, StateRule>()
        for (code in sObj.keys()) {
            val s = sObj.getJSONObject(code)
            // The fields read with getInt, getDouble or getString are required, and a missing one
            // throws JSONException. `policeW` defaults to 0.0, `superWt` to 150,000, `superW` to
            // 16.0, and the text fields to an empty string.
            states[code] = StateRule(
                code = code,
                name = s.getString("name"),
                legalH = s.getInt("legalH"),
                legalL = s.getInt("legalL"),
                legalW = s.getInt("legalW"),
                legalWt = s.getInt("legalWt"),
                esc1W = s.getDouble("esc1W"),
                esc2W = s.getDouble("esc2W"),
                esc1L = s.getDouble("esc1L"),
                esc2L = s.getDouble("esc2L"),
                poleH = s.getDouble("poleH"),
                policeW = s.optDouble("policeW", 0.0),
                superWt = s.optInt("superWt", 150_000),
                superW = s.optDouble("superW", 16.0),
                weekend = s.optString("weekend"),
                curfew = s.optString("curfew"),
                night = s.optString("night"),
                notes = s.optString("notes")
            )
        }
        return Loaded(
            updated = root.getString("updated"),
            disclaimer = root.getString("disclaimer"),
            holidays = root.getString("holidays"),
            daylight = root.getString("daylight"),
            escortNote = root.getString("escortNote"),
            states = states
        )
    }

    /**
     * Which permits/escorts [load] actually needs in a state with rules [r]. Escort
     * widths and lengths are compared in feet.
     */
    fun evaluate(r: StateRule, load: OversizeLoad, rules: Loaded): StateNeeds {
        // Legal limits are compared in raw inches or feet. Escort, pole, police and superload
        // thresholds are compared in feet, so 174 in becomes 14.5 ft.
        val wFt = load.widthInches / 12.0
        val hFt = load.heightInches / 12.0
        val l = load.lengthFeet.toDouble()

        val reasons = mutableListOf<String>()
        if (load.widthInches > r.legalW) reasons += "Width ${OversizeLoad.ftIn(load.widthInches)} (legal ${OversizeLoad.ftIn(r.legalW)})"
        if (load.lengthFeet > r.legalL) reasons += "Length ${load.lengthFeet} ft (legal ${r.legalL} ft)"
        if (load.heightInches > r.legalH) reasons += "Height ${OversizeLoad.ftIn(load.heightInches)} (legal ${OversizeLoad.ftIn(r.legalH)})"
        // This is computed before the weight reason is added, so only the size reasons decide
        // `oversize`.
        val oversize = reasons.isNotEmpty()
        val overweight = load.weightLbs > r.legalWt
        if (overweight) reasons += "Weight ${NumberFormat.getIntegerInstance().format(load.weightLbs)} lb (legal ${NumberFormat.getIntegerInstance().format(r.legalWt)} lb)"

        val escorts = when {
            // The two-escort test runs first so that a load past both thresholds gets 2. With
            // width 144 in (12.0 ft) and esc1W 12, the test 12.0 > 12 is false, so no escort is
            // needed for width.
            wFt > r.esc2W || l > r.esc2L -> 2
            wFt > r.esc1W || l > r.esc1L -> 1
            else -> 0
        }
        val highPole = hFt > r.poleH
        // A `policeW` of 0, which is the parse default, turns the police check off.
        val police = r.policeW > 0 && wFt > r.policeW
        val superload = load.weightLbs > r.superWt || wFt > r.superW

        val travel = mutableListOf<String>()
        // Daylight, night, weekend and curfew limits apply only to oversize loads. A load that is
        // only overweight gets the 24-hour note plus the holidays.
        if (oversize) {
            travel += rules.daylight
            if (r.night.isNotBlank()) travel += r.night
            if (r.weekend.isNotBlank()) travel += r.weekend
            if (r.curfew.isNotBlank()) travel += r.curfew
            travel += rules.holidays
        } else if (overweight) {
            travel += "Overweight only (legal size): travel is usually allowed 24 hours a day - check the permit."
            travel += rules.holidays
        }
        if (superload) travel += "Superload: expect a route survey or bridge review and extra lead time for the permit."
        if (r.notes.isNotBlank()) travel += r.notes

        return StateNeeds(r, oversize, overweight, reasons, escorts, highPole, police, superload, travel)
    }
}
