package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp

/**
 * A position in spherical Mercator metres (x east, y north), see Coordinate.toMRCV.
 */
@Serializable
data class Coordinate2d(val x: Double, val y: Double) {

    fun toWGS84(): Coordinate {
        val lon = x / MERCATOR_RADIUS * 180.0 / PI
        val lat = (2 * atan(exp(y / MERCATOR_RADIUS)) - PI / 2) * 180.0 / PI
        return Coordinate(lat, lon)
    }
}
