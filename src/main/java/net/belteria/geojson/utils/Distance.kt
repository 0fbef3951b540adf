package net.belteria.geojson.utils

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import net.belteria.geojson.Geometry
import net.belteria.geojson.GeometryCollection
import net.belteria.geojson.LineString
import net.belteria.geojson.MultiLineString
import net.belteria.geojson.MultiPoint
import net.belteria.geojson.MultiPolygon
import net.belteria.geojson.Point
import net.belteria.geojson.Polygon
import net.belteria.geojson.Position

/*
 * Geometry distance
 */

/**
 * Smallest distance from a point on the geometry to the given position.
 */
fun Geometry.distanceTo(position: Position): Double{
    // The when has no else branch, so every Geometry subtype must be listed here.
    return when(this){
        is Polygon -> this.distanceTo(position)
        is MultiPolygon -> this.distanceTo(position)
        is GeometryCollection -> geometries.minDistanceTo(position)
        is Point -> this.coordinates.distanceTo(position)
        is LineString -> this.coordinates.RingDistanceTo(position)
        is MultiLineString -> this.coordinates.minDistanceTo{ it.RingDistanceTo(position) }
        is MultiPoint -> this.coordinates.minDistanceTo{ it.distanceTo(position) }
    }
}

/*
 * Distance to Polygon
 */

/**
 * Smallest distance from a point on the polygon to the given position.
 */
private fun Polygon.distanceTo(position: Position): Double{
    return this.coordinates.PolygonListDistanceTo(position)
}

/*
 * Distance to MultiPolygon
 */

/**
 * Smallest distance from a point on the multi polygon to the given position.
 */
private fun MultiPolygon.distanceTo(position: Position): Double{
    return this.coordinates.MultiPolygonListDistanceTo(position)
}

/*
 * Position distance
 */

/**
 * Distance in metres from this position to the other position.
 */
private fun Position.distanceTo(other: Position): Double {
    // Haversine on degrees; 12742 km is twice the 6371 km Earth radius. One degree of latitude
    // gives about 111195 m.
    val p = Math.PI / 180
    val a = 0.5 - cos((other.lat - lat) * p) / 2 +
            cos(lat * p) * cos(other.lat * p) *
            (1 - cos((other.lon - lon) * p)) / 2

    return 12742 * asin(sqrt(a)) * 1000
}

/*
 * Lat Lng Distance Utils
 */

/**
 * Smallest distance from a point on the multi polygon list to the given position.
 */
private fun List<List<List<Position>>>.MultiPolygonListDistanceTo(position: Position): Double{
    return this.minDistanceTo{ polygon -> polygon.PolygonListDistanceTo(position) }
}

/**
 * Smallest distance from a point on the polygon list to the given position.
 */
private fun List<List<Position>>.PolygonListDistanceTo(position: Position): Double{
    return this.minDistanceTo{ ring -> ring.RingDistanceTo(position) }
}

/**
 * Distance to a ring on a polygon.
 */
private fun List<Position>.RingDistanceTo(p: Position): Double {
    // A ring with fewer than two positions has no segments and returns Double.MAX_VALUE.
    var minDistance = Double.MAX_VALUE;
    (0..this.size - 2).forEach { i ->
        val a = this[i];
        val b = this[i + 1];
        val d = distanceToLine(p, a, b);
        if (d < minDistance)
            minDistance = d;
    }
    return minDistance;
}

/*
 * Util
 */

/**
 * Returns the distance to the collection of geometries.
 */
private fun List<Geometry>.minDistanceTo(position: Position): Double{
    // minOf throws NoSuchElementException on an empty list.
    return this.minOf{ it.distanceTo(position) }
}

/**
 * Returns the distance to the collection of other elements.
 */
private fun <T> Iterable<T>.minDistanceTo(distanceToElement: (T) -> Double): Double{
    return this.minOf(distanceToElement)
}

/**
 * Distance from a position to a given line.
 */
private fun distanceToLine(p: Position,
                           a: Position,
                           b: Position
): Double {
    val l2: Double = distanceSquared(a, b);
    // Zero length means a and b are the same position, so the distance is measured to that point.
    if (l2 == 0.0) return a.distanceTo(p);
    // t is clamped to [0,1] to stay on the segment. With a=(0,0), b=(2,0), p=(3,1): 6/4 becomes 1,
    // so np=b.
    val t: Double = max(0.0, min(1.0, dot(
        p.x - a.x, p.y - a.y,
        b.x - a.x, b.y - a.y) / l2));
    // The nearest point is found on raw planar coordinates; only the final distance is spherical.
    val np = Position(
        a.x + t * (b.x - a.x),
        a.y + t * (b.y - a.y)
    )
    return np.distanceTo(p);
}

/**
 * Distance squared from point a to point b.
 */
private fun distanceSquared(a: Position, b: Position): Double {
    val dx: Double = b.x - a.x;
    val dy: Double = b.y - a.y;
    return dx * dx + dy * dy
}

/**
 * Dot product between (x1, y1) and (x2, y2).
 */
private fun dot(x1: Double, y1: Double, x2: Double, y2: Double): Double{
    return x1 * x2 + y1 * y2
}
