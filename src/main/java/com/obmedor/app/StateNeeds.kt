/*
 * Bundles one state's permit outcome with its StateRule; a permit is needed whenever the load is
 * oversize or overweight.
 */
package com.obmedor.app

data class StateNeeds(
    val rule: StateRule,
    val oversize: Boolean,
    val overweight: Boolean,
    val reasons: List<String>,
    val escorts: Int,
    val highPole: Boolean,
    val police: Boolean,
    val superload: Boolean,
    val travel: List<String>
) { val permit: Boolean get() = oversize || overweight }
