package net.belteria.cibo.util

import net.belteria.geojson.Geometry
import net.belteria.geojson.Polygon
import net.belteria.geojson.Position

/**
 * The regions the configurations are valid in, each as a plain polygon through a few corner
 * points (longitude, latitude) of its public outline; good to a few kilometres.
 */
object GeoJsonData {

    val bavariaPolygon: Geometry = polygon(
        9.00, 50.10, 9.90, 50.50, 11.30, 50.45, 12.30, 50.25, 12.60, 49.70, 13.84, 48.77,
        13.00, 47.50, 10.90, 47.27, 9.90, 47.55, 10.25, 48.50, 10.10, 49.50, 9.00, 49.60
    )

    // Augsburg and its surroundings
    val avvPolygon: Geometry = polygon(10.50, 48.10, 11.20, 48.10, 11.20, 48.65, 10.50, 48.65)

    // Munich and its surroundings
    val mvvPolygon: Geometry = polygon(10.90, 47.75, 12.30, 47.75, 12.30, 48.55, 10.90, 48.55)

    // Regensburg and its surroundings
    val rvvPolygon: Geometry = polygon(11.80, 48.80, 12.50, 48.80, 12.50, 49.25, 11.80, 49.25)

    // Region of Hanover
    val gvhPolygon: Geometry = polygon(9.35, 52.20, 10.20, 52.20, 10.20, 52.65, 9.35, 52.65)

    // Vienna, Lower Austria and Burgenland
    val vorPolygon: Geometry = polygon(
        14.45, 48.20, 15.00, 49.00, 16.90, 48.75, 17.17, 48.00, 16.50, 47.40, 16.10, 46.85,
        15.80, 47.60, 14.70, 47.80
    )

    // North Rhine-Westphalia
    val nrwPolygons: Geometry = polygon(
        5.90, 50.75, 6.00, 51.80, 7.00, 52.25, 8.00, 52.50, 9.40, 52.10, 9.00, 51.30, 8.20, 50.70,
        7.20, 50.32, 6.40, 50.32
    )

    // Dutch Limburg
    val limburgPolygons: Geometry = polygon(5.65, 50.75, 6.10, 50.75, 6.20, 51.20, 6.10, 51.80, 5.55, 51.80, 5.75, 51.20)

    object testingPolygons {
        val berlin: Geometry = polygon(13.09, 52.34, 13.76, 52.34, 13.76, 52.68, 13.09, 52.68)
        val paindorf: Geometry = polygon(11.50, 48.55, 11.60, 48.55, 11.60, 48.62, 11.50, 48.62)
        val ingolstadt: Geometry = polygon(11.33, 48.70, 11.52, 48.70, 11.52, 48.82, 11.33, 48.82)
        val munich: Geometry = polygon(11.36, 48.06, 11.72, 48.06, 11.72, 48.25, 11.36, 48.25)
    }

    // One ring from longitude/latitude pairs, closed on its first position.
    private fun polygon(vararg lonLat: Double): Polygon {
        val ring = lonLat.toList().chunked(2).map { Position(it[0], it[1]) }
        return Polygon(listOf(ring + ring.first()))
    }
}
