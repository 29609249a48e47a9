package com.obmedor.app

/**
 * A kind of truck-relevant place, with its label, map glyph and color.
 */
enum class Category(val label: String, val glyph: String, val color: Int) {
    /**
     * Colors are opaque ARGB. The literals exceed Int range, hence toInt().
     */
    TRUCK_STOP("Truck Stops", "\u26FD", 0xFFEF6C00.toInt()),
    DIESEL("Diesel", "D", 0xFFF9A825.toInt()),
    WEIGH_STATION("Weigh Stations", "\u2696", 0xFFC62828.toInt()),
    REST_AREA("Rest Areas", "R", 0xFF2E7D32.toInt()),
    PARKING("Truck Parking", "P", 0xFF1565C0.toInt()),
    CAT_SCALE("CAT Scales", "C", 0xFF6A1B9A.toInt()),
    REPAIR("Truck Repair", "\uD83D\uDD27", 0xFF455A64.toInt()),
    WASH("Truck Wash", "W", 0xFF00838F.toInt()),
    PLACE("Place", "\u2022", 0xFFD32F2F.toInt());

    /** Places a driver can park the rig. */
    val canPark: Boolean get() = this == PARKING || this == TRUCK_STOP || this == REST_AREA

    /** Places that sell fuel. */
    val fuel: Boolean get() = this == TRUCK_STOP || this == DIESEL

    /**
     * Chips follow declaration order.
     */
    companion object {
        /** The selectable categories: all but [PLACE]. */
        val chips: List<Category> = entries.filter { it != PLACE }
    }
}
