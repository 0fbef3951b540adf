package net.belteria.gisprovider.links

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon
import net.belteria.gisprovider.FileSource
import net.belteria.gisprovider.TiledSource
import net.belteria.tracking.providers.routeInfo.Info

/**
 * The track links: areas around the tracks between stops.
 */
class LinkProvider(fileSource: FileSource) {

    /**
     * A leaf holds UTF-8 lines: "L" starts a link, then "A;x,y;x,y;..." for each of its areas and
     * "H;x,y;..." for each hole.
     */
    private class Parser(fileSource: FileSource) : TiledSource.Parser<Info>(fileSource) {
        override fun parseBytes(byteArray: ByteArray): List<Info> {
            val links = mutableListOf<Pair<MutableList<Polygon>, MutableList<Polygon>>>()
            byteArray.decodeToString().lines().map { it.split(";") }.forEach { f ->
                val polygon by lazy {
                    Polygon(f.drop(1).map { Coordinate2d(it.substringBefore(",").toDouble(), it.substringAfter(",").toDouble()) })
                }
                when (f[0]) {
                    "L" -> links += mutableListOf<Polygon>() to mutableListOf<Polygon>()
                    "A" -> links.last().first += polygon
                    "H" -> links.last().second += polygon
                }
            }
            return links.map { Info(it.first, it.second) }
        }
    }

    private val source = TiledSource(Parser(fileSource))

    /**
     * Whether the position lies on a track link of the tiles near it.
     */
    @Synchronized
    fun isOnTrack(wgs84: Coordinate): Boolean {
        val coord = wgs84.toMRCV()
        source.loadUnloadTiles(coord)
        return source.loadedInfos().any { it.contains(coord) }
    }
}
