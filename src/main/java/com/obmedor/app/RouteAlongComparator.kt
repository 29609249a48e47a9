package com.obmedor.app

import kotlin.comparisons.compareValues

/** Orders trip stops by how far along the route they sit. */
internal class RouteAlongComparator<T>(private val route: TruckRoute) : Comparator<T> {
    /**
     * Every item must be a TripStop or the cast throws; each comparison projects both again.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        route.geometry.project((a as TripStop).location).alongM,
        route.geometry.project((b as TripStop).location).alongM
    )
}
