package net.belteria.common.geo

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * An axis-aligned box spanned by two opposite corners.
 */
data class BoundingBox(val a: Coordinate2d, val b: Coordinate2d) {
    private val minX = min(a.x, b.x)
    private val maxX = max(a.x, b.x)
    private val minY = min(a.y, b.y)
    private val maxY = max(a.y, b.y)

    /**
     * Distance from the box's edge, 0 inside.
     */
    fun distance(coord: Coordinate2d): Double {
        val dx = max(max(minX - coord.x, coord.x - maxX), 0.0)
        val dy = max(max(minY - coord.y, coord.y - maxY), 0.0)
        return hypot(dx, dy)
    }
}

/**
 * The box around all points of the polygons.
 */
fun boundingBox(polygons: List<Polygon>): BoundingBox {
    val points = polygons.flatMap { it.points }
    return BoundingBox(
        Coordinate2d(points.minOf { it.x }, points.minOf { it.y }),
        Coordinate2d(points.maxOf { it.x }, points.maxOf { it.y }))
}
