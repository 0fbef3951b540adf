/*
 * Holds a bounding box as a flat array of 4 values (west, south, east, north) or 6 with altitudes,
 * a size checked in init. Every secondary constructor builds that array; southwest and northeast
 * rebuild Positions from it, and equality and hashing compare its contents. json writes the array
 * through writeJsonArray, and serialization goes through BoundingBoxSerializer.
 */
package net.belteria.geojson

import java.io.IOException
import kotlinx.serialization.Serializable
import net.belteria.geojson.serialization.BoundingBoxSerializer
import net.belteria.geojson.serialization.writeJsonArray

@Serializable(with = BoundingBoxSerializer::class)
class BoundingBox(val coordinates: DoubleArray) {

    constructor(west: Double, south: Double, east: Double, north: Double) : this(
        doubleArrayOf(
            west,
            south,
            east,
            north
        )
    )

    constructor(coordinates: List<Double>) : this(coordinates.toDoubleArray())

    constructor(
        west: Double,
        south: Double,
        minAltitude: Double,
        east: Double,
        north: Double,
        maxAltitude: Double
    ) : this(
        doubleArrayOf(
            west,
            south,
            minAltitude,
            east,
            north,
            maxAltitude
        )
    )

    /**
     * Altitude is kept only when both corners have it; otherwise both drop to two values each, so
     * mixed corners yield a 4-value box.
     */
    constructor(southwest: Position, northeast: Position) : this(
        if (southwest.hasAltitude && northeast.hasAltitude) {
            southwest.coordinates + northeast.coordinates
        } else {
            doubleArrayOf(southwest.lon, southwest.lat, northeast.lon, northeast.lat)
        }
    )

    init {
        require(coordinates.size == 4 || coordinates.size == 6) {
            "Bounding Box coordinates must either have 4 or 6 values"
        }
    }

    val hasAltitude get() = coordinates.size == 6

    /**
     * With 4 values southwest reads indexes 0 and 1 and northeast 2 and 3; with 6 they read 0 to 2
     * and 3 to 5.
     */
    val southwest
        get() = when (hasAltitude) {
            true -> Position(coordinates[0], coordinates[1], coordinates[2])
            else -> Position(coordinates[0], coordinates[1])
        }
    val northeast
        get() = when (hasAltitude) {
            true -> Position(coordinates[3], coordinates[4], coordinates[5])
            else -> Position(coordinates[2], coordinates[3])
        }

    /**
     * Compares array contents, since DoubleArray equality is by reference; hashCode uses
     * contentHashCode to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean = this === other || other != null
            && this::class == other::class
            && coordinates.contentEquals((other as BoundingBox).coordinates)

    override fun hashCode() = coordinates.contentHashCode()

    override fun toString() = "BoundingBox(southwest=$southwest, northeast=$northeast)"

    @Throws(IOException::class)
    fun json(): String {
        val builder = StringBuilder()
        writeJsonArray(coordinates, builder)
        return builder.toString()
    }
}
