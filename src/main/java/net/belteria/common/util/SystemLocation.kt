/*
 * Holds one location fix: a WGS84 coordinate and accuracy, plus optional altitude, level, speed
 * and course, and a mock flag.
 */
package net.belteria.common.util

import net.belteria.common.geo.Coordinate

data class SystemLocation(
    val wgs84: Coordinate,
    val accuracy: Double,
    val altitude: Double? = null,
    val level: Int? = null,
    val speed: Double? = null,
    val course: Double? = null,
    val timeStamp: DateTime = DateTime(),
    val isMockLocation: Boolean = false,
)
