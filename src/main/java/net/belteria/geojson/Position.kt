/*
 * Wraps a GeoJSON position array; lon and lat read fixed indices, so lat needs at least two
 * values, and x and y are only aliases.
 */
package net.belteria.geojson

/**
 * Layout is lon, lat, or lon, lat, altitude.
 */
class Position(val coordinates: DoubleArray) {

    constructor(lon: Double, lat: Double) : this(doubleArrayOf(lon, lat))

    constructor(lon: Double, lat: Double, alt: Double) : this(doubleArrayOf(lon, lat, alt))

    val lon get() = coordinates[0]
    val lat get() = coordinates[1]
    val x get() = lon
    val y get() = lat
    /**
     * True only for exactly three values.
     */
    val hasAltitude get() = coordinates.size == 3

    override fun toString() = coordinates.contentToString()
}
