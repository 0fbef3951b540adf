package net.belteria.geojson.utils

import net.belteria.geojson.BoundingBox
import net.belteria.geojson.Geometry
import net.belteria.geojson.GeometryCollection
import net.belteria.geojson.MultiPolygon
import net.belteria.geojson.Polygon
import net.belteria.geojson.Position

/*
 * Returns whether a geometry contains the given position.
 */
fun Geometry.containsPosition(position: Position): Boolean {
    // Only areal geometries can contain a position; points and lines always give false.
    return when(this){
        is Polygon -> this.containsPosition(position)
        is MultiPolygon -> this.containsPosition(position)
        is GeometryCollection -> geometries.any { it.containsPosition(position) }
        else -> false
    }
}

/**
 * Returns whether a polygon contains the given position.
 */
fun Polygon.containsPosition(position: Position): Boolean {
    // Check if position is inside the polygon's bounding box
    val bbox = this.bbox
    // The bounding box only rejects early; without a box the full ring test runs.
    if (bbox != null && !bbox.containsPoint(position)) {
        return false
    }
    // Delegate the actual checking.
    return this.coordinates.PolygonListContainsPosition(position)
}

/**
 * Returns whether a multi polygon contains the given position.
 */
fun MultiPolygon.containsPosition(position: Position): Boolean {
    // Check if position is inside the multipolygon's bounding box
    val bbox = this.bbox
    if (bbox != null && !bbox.containsPoint(position)) {
        return false
    }
    // Delegate the actual checking.
    return this.coordinates.MultiPolygonListContainsPosition(position)
}

/**
 * Return whether a point is inside a bounding box.
 */
private fun BoundingBox.containsPoint(position: Position): Boolean {
    // Edges are inclusive, so a position on the box border passes to the ring test.
    return !(position.x < southwest.x || position.x > northeast.x ||
            position.y < southwest.y || position.y > northeast.y)
}

/**
 * Returns whether the multi polygon contains the given position.
 */
private fun List<List<List<Position>>>.MultiPolygonListContainsPosition(position: Position): Boolean {
    return any{ polygon ->
        polygon.PolygonListContainsPosition(position)
    }
}

/**
 * Returns whether the polygon contains the given position.
 */
private fun List<List<Position>>.PolygonListContainsPosition(position: Position): Boolean {
    // The first polygon is responsible for bounding the "holes" in the rest of the polygons.
    val (polygon, holes) = this.first().let {
        // The first ring is the outer boundary and the rest are holes; an empty list throws from
        // first().
        Pair(it, this.drop(1))
    }

    // Delegate respective polygons to check.
    if (!polygon.RingContainsPosition(position))
        return false

    // If its in the boundary, verify its not in any of the holes.
    return !holes.any { it.RingContainsPosition(position) }
}

/**
 * Returns whether an polygon "ring" contains the given position.
 */
private fun List<Position>.RingContainsPosition(p: Position): Boolean{
    // Ray casting towards +x: each edge crossed to the right of p flips the parity. The closing
    // edge is not added, so the ring must end with its first position.
    var inside = false
    // Walk the segments from the beginning of the position list
    for (i in 1 until this.size) {
        val a = this[i]
        val b = this[i-1]
        val ax = a.x
        val ay = a.y
        val bx = b.x
        val by = b.y
        // Check all segments
        // If segment contains point, return true
        // Otherwise toggle "inside" if segment crosses the point.
        if (p.x == ax && p.y == ay) {
            return true
        }
        // Half-open test, so a vertex lying exactly at p.y is counted for one of its two edges
        // only.
        if (ay > p.y != by > p.y) {
            // m is the cross product of the edge and a-to-p; zero means p lies on this edge, which
            // counts as inside.
            val m = (p.x - ax) * (by - ay) - (bx - ax) * (p.y - ay)
            if (m == 0.0) {
                return true
            }
            // The sign of m against the edge direction gives whether the crossing is right of p.
            // Square (0,0),(2,0),(2,2),(0,2),(0,0) with p=(1,1): only the edge x=2 flips, so the
            // result is true.
            if (m < 0 != by < ay) {
                inside = !inside;
            }
        }
    }
    return inside
}
