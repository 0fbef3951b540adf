/*
 * Holds area polygons and hole polygons with a bounding box, and tests whether a coordinate lies
 * inside by counting polygon hits. The two-argument constructor derives the bounding box from the
 * areas alone, ignoring holes.
 */
package net.belteria.tracking.providers.routeInfo

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon
import net.belteria.common.geo.boundingBox
import net.belteria.common.logger.Logging

internal data class Info(
    val areas: List<Polygon>,
    val holes: List<Polygon>,
    val boundingBox: BoundingBox
) {
    constructor(areas: List<Polygon>, holes: List<Polygon>)
        : this(areas, holes, boundingBox(areas))

    fun contains(coord: Coordinate2d): Boolean {
        var hits = 0
        areas.forEach {
            if (it.contains(coord)) hits++
        }

        var holeHits = 0
        holes.forEach {
            if (it.contains(coord)) holeHits++
        }

        // Example: a coordinate inside two areas and one hole gives 2 - 1 = 1, so true; inside one
        // area and its hole gives 0, so false.
        val inBounds = hits - holeHits

        when (inBounds) {
            0 -> return false
            1 -> return true
        }

        // Any other count, such as -1 for a point inside a hole but outside all areas, is logged
        // and treated as outside.
        val logger = Logging.logger("LinkInfo")
        logger.error { "Contains failed!. Sum: $hits - $holeHits = $inBounds" }
        logger.error { "coord: ${coord.toWGS84()}" }
        logger.error { "areas: $areas" }
        logger.error { "holes: $holes" }

        return false
    }
}
