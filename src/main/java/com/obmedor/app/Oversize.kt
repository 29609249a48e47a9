package com.obmedor.app

import android.content.Context

/**
 * The truck profile used for routing: the saved profile, but if an oversize load is
 * switched on, that load's size is folded in (taking the larger of each dimension).
 *
 * Every other field is kept from the saved profile.
 */
fun TruckProfile.Companion.forRouting(ctx: Context): TruckProfile {
    val p = load(ctx)
    val o = OversizeLoad.load(ctx)
    // With the load off, the saved profile is returned unchanged. Neither path writes anything
    // back.
    if (!o.on) return p
    return p.copy(
        heightInches = maxOf(p.heightInches, o.heightInches),
        weightLbs = maxOf(p.weightLbs, o.weightLbs),
        lengthFeet = maxOf(p.lengthFeet, o.lengthFeet),
        widthInches = maxOf(p.widthInches, o.widthInches),
    )
}
