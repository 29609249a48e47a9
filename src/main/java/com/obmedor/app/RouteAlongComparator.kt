package com.obmedor.app

/** Orders trip stops by how far along the route they sit. */
internal class RouteAlongComparator(private val route: TruckRoute) : Comparator<TripStop> {
    /**
     * Each comparison projects both stops again.
     */
    override fun compare(a: TripStop, b: TripStop): Int = compareValues(
        route.geometry.project(a.location).alongM,
        route.geometry.project(b.location).alongM
    )
}
