package net.belteria.gisprovider.stops

/**
 * Stops, nearest first. distances[i][j] is the distance in metres from the searched coordinate to
 * stops[i].areas[j], and each row is sorted ascending, so distances[i][0] is the stop's distance.
 */
class StopSearchResult(val stops: List<Stop>, val distances: List<List<Double>>) {

    fun isEmpty() = stops.isEmpty()

    fun limit(num: Int) = StopSearchResult(stops.take(num), distances.take(num))

    /**
     * Drops the areas with these ids, and the stops left without an area.
     */
    fun removeAreaIds(ids: Set<String>): StopSearchResult {
        val kept = stops.indices.mapNotNull { i ->
            val keptAreaIndices = stops[i].areas.indices.filter { stops[i].areas[it].id !in ids }
            if (keptAreaIndices.isEmpty()) null
            else stops[i].copy(areas = keptAreaIndices.map { stops[i].areas[it] }) to keptAreaIndices.map { distances[i][it] }
        }
        return StopSearchResult(kept.map { it.first }, kept.map { it.second })
    }

    override fun toString() = "StopSearchResult(stops=$stops, distances=$distances)"
}
