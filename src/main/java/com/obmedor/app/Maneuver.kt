package com.obmedor.app

/** One turn instruction, starting at vertex [shapeIndex] of the route. */
data class Maneuver(
    val shapeIndex: Int,
    val action: String,
    val modifier: String,
    val instruction: String = "",
    val exitNumber: String? = null,
    val exitAnchor: String? = null,
    val roadNext: String? = null
)
