package net.belteria.geojson

/**
 * The GeoJSON geometry types; utils/Distance.kt handles each of them.
 */
sealed class Geometry

class Point(val coordinates: Position) : Geometry()

class MultiPoint(val coordinates: List<Position>) : Geometry()

class LineString(val coordinates: List<Position>) : Geometry()

class MultiLineString(val coordinates: List<List<Position>>) : Geometry()

/**
 * The first ring is the outer boundary, the others are holes; every ring ends with its first position.
 */
class Polygon(val coordinates: List<List<Position>>, val bbox: BoundingBox? = null) : Geometry()

class MultiPolygon(val coordinates: List<List<List<Position>>>, val bbox: BoundingBox? = null) : Geometry()

class GeometryCollection(val geometries: List<Geometry>) : Geometry() {

    constructor(geometries: Array<out Geometry>) : this(geometries.toList())
}
