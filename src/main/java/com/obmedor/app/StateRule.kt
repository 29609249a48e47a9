package com.obmedor.app

/** State permit rule row: legal dimensions plus escort, high-pole, police and superload thresholds. */
data class StateRule(
    val code: String, val name: String,
    val legalH: Int, val legalL: Int, val legalW: Int, val legalWt: Int,
    val esc1W: Double, val esc2W: Double, val esc1L: Double, val esc2L: Double,
    val poleH: Double, val policeW: Double, val superWt: Int, val superW: Double,
    val weekend: String, val curfew: String, val night: String, val notes: String
)
