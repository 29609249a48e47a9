package com.obmedor.app

import android.content.Context

/**
 * One gate for the whole app: either a valid license or the 30-day trial.
 * The first time the app runs, the trial start day is recorded.
 *
 * The license is a key that is checked locally by [HeirloomKey].
 */
object ObmeDorLicense {

    private const val PREFS = "license"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The day the trial began, recorded the first time the app opens. */
    private fun trialStart(ctx: Context): Int {
        // Example: a start of day 100 and today 112 give 18 days left; from day 130 on it is 0.
        val today = HeirloomKey.todayDays()
        val stored = prefs(ctx).getInt("trialStart", 0)
        // A missing or zero start, or one later than today, is overwritten with today.
        return if (stored > 0 && stored <= today) stored
        else {
            prefs(ctx).edit().putInt("trialStart", today).apply()
            today
        }
    }

    /** Whole days of trial remaining (0 when it has run out). */
    fun daysLeft(ctx: Context): Int =
        maxOf(0, 30 - (HeirloomKey.todayDays() - trialStart(ctx)))

    /** The stored license, if one has been entered. */
    fun license(ctx: Context): HeirloomKey.License? =
        prefs(ctx).getString("key", null)?.let { HeirloomKey.read(it) }

    /** Whether a valid license is stored. */
    fun licensed(ctx: Context): Boolean = license(ctx)?.ok == true

    /** Whether the app may be used: a valid license, or trial days remaining. */
    fun allowed(ctx: Context): Boolean = licensed(ctx) || daysLeft(ctx) > 0

    /**
     * Checks a typed key. Saves it when it verifies and returns the result either way.
     */
    fun enter(ctx: Context, text: String): HeirloomKey.License {
        val result = HeirloomKey.read(text)
        // A key that fails leaves any earlier saved license in place. The saved value is
        // result.key, not the typed text.
        if (result.ok) prefs(ctx).edit().putString("key", result.key).apply()
        return result
    }
}
