/*
 * Maps each searchable category to an Overpass tag filter, queries nodes and ways inside the box,
 * and turns the returned elements into Poi values on the IO dispatcher.
 */
package com.obmedor.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The OpenStreetMap tags of each searchable category. */
private val TAGS = mapOf(
    Category.TRUCK_STOP to """["amenity"="fuel"]["hgv"="yes"]""",
    Category.DIESEL to """["amenity"="fuel"]["fuel:HGV_diesel"="yes"]""",
    Category.WEIGH_STATION to """["amenity"="weighbridge"]""",
    Category.REST_AREA to """["highway"="rest_area"]""",
    Category.PARKING to """["amenity"="parking"]["hgv"="designated"]""",
    Category.CAT_SCALE to """["amenity"="weighbridge"]["brand"="CAT Scale"]""",
    Category.REPAIR to """["shop"="truck_repair"]""",
    Category.WASH to """["amenity"="vehicle_wash"]["hgv"="yes"]""",
)

/** Places of [category] inside [box], from Overpass. */
internal suspend fun searchPlaces(category: Category, box: Box): List<Poi> = withContext(Dispatchers.IO) {
    // getValue throws for a category with no entry in TAGS, so every category that can be searched
    // needs one.
    val tags = TAGS.getValue(category)
    // Overpass expects the bounding box as south, west, north, east.
    val area = "(${box.south},${box.west},${box.north},${box.east})"
    // "out center" makes ways report a center point, which is read below.
    val json = Overpass.query("[out:json][timeout:25];(node$tags$area;way$tags$area;);out center;")
    // A response without an elements array gives an empty list.
    val els = json.optJSONArray("elements")
    (0 until (els?.length() ?: 0)).mapNotNull { i ->
        val e = els!!.getJSONObject(i)
        // Ways carry their position in "center".
        val at = if (e.has("lat")) e else e.optJSONObject("center") ?: return@mapNotNull null
        // An unnamed place takes the category label; ids take the form type/id, such as node/123.
        val name = e.optJSONObject("tags")?.optString("name").orEmpty().ifBlank { category.label }
        Poi("${e.optString("type")}/${e.optLong("id")}", name, category, LatLng(at.getDouble("lat"), at.getDouble("lon")))
    }
}
