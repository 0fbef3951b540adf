package net.belteria.common.geo

/**
 * A closed ring of points; the last point may or may not repeat the first.
 */
data class Polygon(val points: List<Coordinate2d>) {

    /**
     * Even-odd ray casting.
     */
    fun contains(coord: Coordinate2d): Boolean {
        var inside = false
        var j = points.size - 1
        for (i in points.indices) {
            val pi = points[i]
            val pj = points[j]
            if ((pi.y > coord.y) != (pj.y > coord.y) &&
                coord.x < (pj.x - pi.x) * (coord.y - pi.y) / (pj.y - pi.y) + pi.x) {
                inside = !inside
            }
            j = i
        }
        return inside
    }
}
