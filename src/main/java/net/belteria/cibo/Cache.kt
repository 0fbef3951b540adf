package net.belteria.cibo

/**
 * Results kept for the life of the process.
 */
internal object Cache {
    /**
     * The stops of the last getNearbyStops call.
     */
    var previousGetNearbyStops: List<Stop> = emptyList()

    /**
     * Attribute lists by usage.
     */
    val attributes: MutableMap<Int, List<Attribute>> = mutableMapOf()
}
