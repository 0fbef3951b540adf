package net.belteria.common.geo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A WGS84 position in degrees.
 */
@Serializable
data class Coordinate(val lat: Double, val lon: Double) {

    /**
     * Great-circle distance in metres.
     */
    fun distance(other: Coordinate): Double {
        val dLat = (other.lat - lat).toRadians()
        val dLon = (other.lon - lon).toRadians()
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(lat.toRadians()) * cos(other.lat.toRadians()) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS * asin(sqrt(a.coerceAtMost(1.0)))
    }

    /**
     * Projects to spherical Mercator metres.
     */
    fun toMRCV(): Coordinate2d {
        val x = MERCATOR_RADIUS * lon.toRadians()
        val y = MERCATOR_RADIUS * ln(tan(PI / 4 + lat.toRadians() / 2))
        return Coordinate2d(x, y)
    }

    /**
     * Both values rounded to 6 decimals (about 0.1 m).
     */
    fun roundedValues(): Coordinate {
        return Coordinate(round(lat * 1e6) / 1e6, round(lon * 1e6) / 1e6)
    }
}

/** Mean earth radius in metres. */
private const val EARTH_RADIUS = 6371008.8

internal const val MERCATOR_RADIUS = 6378137.0

internal fun Double.toRadians() = this * PI / 180.0

/**
 * Writes a coordinate as {"lat":…,"lon":…}.
 */
object CoordinateSerializer : KSerializer<Coordinate> by Coordinate.serializer()
