package com.obmedor.app

/**
 * One on-screen warning. [key] identifies it; [place] is the place it refers to, if any.
 */
data class AheadAlert(
    val key: String,
    val title: String,
    val detail: String,
    val distanceM: Double,
    val place: Poi? = null
)
