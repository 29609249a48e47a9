/*
 * Keeps two on/off switches in a private preferences file, and each getter returns true until its
 * setter has stored a value.
 */
package com.obmedor.app

import android.content.Context

/** Saved on/off switches, stored in one small preferences file. */
object AppSettings {
    private const val PREFS = "options"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hosOn(ctx: Context): Boolean = prefs(ctx).getBoolean("hos", true)
    fun setHosOn(ctx: Context, on: Boolean) {
        // apply() saves to disk in the background, but later reads through the same preferences
        // see the new value at once.
        prefs(ctx).edit().putBoolean("hos", on).apply()
    }

    fun truckUp(ctx: Context): Boolean = prefs(ctx).getBoolean("truckUp", true)
    fun setTruckUp(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("truckUp", on).apply()
    }
}
