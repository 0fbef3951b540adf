package net.belteria.gisprovider.beacons

import net.belteria.common.geo.Coordinate2d

/**
 * An iBeacon mounted at the stop area globalId; coord is in MRCV.
 */
data class GisBeacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val globalId: String,
    val coord: Coordinate2d,
    val level: Int
)
