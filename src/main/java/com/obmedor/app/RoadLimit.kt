package com.obmedor.app

import java.util.Locale

/** One signed road-rule warning, with the road geometry. */
data class RoadLimit(
    val sign: LatLng,
    val weightLbs: Int?,
    val label: String?,
    val seasonal: String?,
    val hazmat: Int,
    val name: String,
    val encodedLine: String,
    val showSign: Boolean,
    /** 0 = nothing, 1 = trucks not allowed, 2 = truck local delivery. */
    val trucks: Int = 0,
) {
    /**
     * Decoded once on first use, with 5 decimal places of precision. An empty string gives no
     * points, so both sign getters fall back to sign. With 9 points they pick indices 2 and 6.
     */
    val line: List<LatLng> by lazy {
        if (encodedLine.isEmpty()) emptyList() else Geo.decodePolyline(encodedLine, 5)
    }

    /** True when the truck is heavier than the posted weight limit. */
    fun weightBlocks(t: TruckProfile): Boolean = weightLbs != null && t.weightLbs > weightLbs

    /**
     * Any nonzero hazmat code blocks, including 2 (local delivery only), when the truck carries
     * any hazmat class.
     */
    fun hazmatBlocks(t: TruckProfile): Boolean = hazmat != 0 && t.hazmat.isNotEmpty()

    /**
     * Only code 1 blocks; code 2 (local delivery) is described but never blocks.
     */
    fun trucksBlock(): Boolean = trucks == 1

    /** True when any of the weight, hazmat or truck rules applies to this truck. */
    fun blocks(t: TruckProfile): Boolean =
        weightBlocks(t) || hazmatBlocks(t) || trucksBlock()

    /** A quarter along the line when a weight sign sits at the main position. */
    val hazmatSign: LatLng
        get() =
            if (weightLbs != null && line.size >= 2) line[(line.size - 1) / 4]
            else sign

    /** Three quarters along the line when another sign is shown for this road. */
    val trucksSign: LatLng
        get() =
            if ((weightLbs == null && hazmat == 0) || line.size < 2) sign
            else line[(line.size - 1) * 3 / 4]

    /** Full sentences describing this limit for the given truck. */
    fun describe(t: TruckProfile): String {
        val road = if (name.isBlank()) "This road" else name
        val parts = mutableListOf<String>()

        weightLbs?.let {
            // Locale.US keeps comma grouping on every device, e.g. 80000 -> "80,000".
            val lbs = "%,d".format(Locale.US, it)
            val qualifier = if (seasonal != null) "seasonal " else ""
            // The "seasonal " qualifier already covers the bare value "Seasonal", so only other
            // texts are added as a note.
            val note = if (seasonal == null || seasonal == "Seasonal") "" else ", $seasonal"
            parts += "$road has a ${qualifier}weight limit of $label ($lbs lbs)$note."
            parts += if (weightBlocks(t)) {
                "Your truck (${"%,d".format(Locale.US, t.weightLbs)} lbs) is over it."
            } else {
                "Your truck is under it."
            }
        }

        when (hazmat) {
            1 -> parts += "No hazardous materials allowed." +
                if (t.hazmat.isNotEmpty()) " You're set up as hazmat." else ""
            2 -> parts += "Hazardous materials for local delivery only."
        }

        when (trucks) {
            1 -> parts += "$road is closed to trucks."
            2 -> parts += "Trucks for local delivery only."
        }

        // Empty when no weight, hazmat or truck rule is set.
        return parts.joinToString(" ")
    }
}
