package net.belteria.gisprovider.stops

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.gisprovider.FileSource
import net.belteria.gisprovider.TiledSource

/**
 * Searches the stops of the tiles near the coordinate; each search loads those tiles and unloads
 * the others.
 */
class StopProvider(fileSource: FileSource) {

    /**
     * A leaf holds UTF-8 lines, one record a line, fields split by ';':
     * "S;id;name;omc;isTransferStation (0/1);x;y;nets" with nets as "name:zone,zone|name:zone",
     * followed by that stop's areas "A;id;name;level;x;y".
     */
    private class Parser(fileSource: FileSource) : TiledSource.Parser<Stop>(fileSource) {
        override fun parseBytes(byteArray: ByteArray): List<Stop> {
            val stops = mutableListOf<Stop>()
            byteArray.decodeToString().lines().map { it.split(";") }.forEach { f ->
                when (f[0]) {
                    "S" -> stops += Stop(
                        id = f[1],
                        name = f[2],
                        omc = f[3].toInt(),
                        isTransferStation = f[4] == "1",
                        coord = Coordinate2d(f[5].toDouble(), f[6].toDouble()),
                        nets = f[7].split("|").filter { it.isNotEmpty() }.map { net ->
                            Stop.Net(net.substringBefore(":"), net.substringAfter(":").split(",").map { it.toInt() })
                        },
                        areas = emptyList()
                    )
                    "A" -> stops[stops.size - 1] = stops.last().let {
                        it.copy(areas = it.areas + Stop.Area(f[1], f[2], f[3].toInt(), Coordinate2d(f[4].toDouble(), f[5].toDouble())))
                    }
                }
            }
            return stops
        }
    }

    private val source = TiledSource(Parser(fileSource))

    /**
     * Stops with an area within maxDistance metres, holding only those areas.
     */
    @Synchronized
    fun getNearbyAreas(coord: Coordinate2d, maxDistance: Double): StopSearchResult {
        val wgs84 = coord.toWGS84()
        return result(stopsNear(coord).map { stop ->
            stop.copy(areas = stop.areas.filter { wgs84.distance(it.coord.toWGS84()) <= maxDistance })
        }.filter { it.areas.isNotEmpty() }, wgs84)
    }

    fun getNearbyAreas(wgs84: Coordinate, radius: Double) = getNearbyAreas(wgs84.toMRCV(), radius)

    /**
     * Stops within maxFuzzyRadius metres of the coordinate, with all their areas.
     */
    @Synchronized
    fun getNearbyStops(coordinate: Coordinate, maxFuzzyRadius: Double): StopSearchResult =
        result(stopsNear(coordinate.toMRCV()).filter { coordinate.distance(it.coord.toWGS84()) <= maxFuzzyRadius }, coordinate)

    /**
     * The stop that has the area, holding only that area.
     */
    @Synchronized
    fun getStopByAreaId(id: String, coord: Coordinate2d): StopSearchResult =
        result(stopsNear(coord).mapNotNull { stop -> stop.areas.filter { it.id == id }.ifEmpty { null }?.let { stop.copy(areas = it) } }, coord.toWGS84())

    @Synchronized
    fun getStopById(id: String, coord: Coordinate2d): StopSearchResult =
        result(stopsNear(coord).filter { it.id == id }, coord.toWGS84())

    private fun stopsNear(coord: Coordinate2d): List<Stop> {
        source.loadUnloadTiles(coord)
        return source.loadedInfos().toList()
    }

    /**
     * Sorts the areas of each stop, then the stops, by their distance to wgs84.
     */
    private fun result(stops: List<Stop>, wgs84: Coordinate): StopSearchResult {
        val sorted = stops.map { stop ->
            val areas = stop.areas.map { it to wgs84.distance(it.coord.toWGS84()) }.sortedBy { it.second }
            stop.copy(areas = areas.map { it.first }) to areas.map { it.second }
        }.sortedBy { (stop, distances) -> distances.firstOrNull() ?: wgs84.distance(stop.coord.toWGS84()) }
        return StopSearchResult(sorted.map { it.first }, sorted.map { it.second })
    }
}
