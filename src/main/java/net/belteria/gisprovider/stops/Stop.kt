package net.belteria.gisprovider.stops

import net.belteria.common.geo.Coordinate2d

/**
 * A stop with its areas (platforms); coordinates are in MRCV.
 */
data class Stop(
    val id: String,
    val name: String,
    val omc: Int,
    val nets: List<Net>,
    val coord: Coordinate2d,
    val isTransferStation: Boolean,
    val areas: List<Area>
) {
    data class Net(val name: String, val zones: List<Int>)

    data class Area(val id: String, val name: String, val level: Int, val coord: Coordinate2d)
}
