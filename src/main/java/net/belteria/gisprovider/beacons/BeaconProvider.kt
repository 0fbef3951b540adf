/*
 * Reads the beacon records of every tile through a line parser, holds them once in memory, and
 * finds beacons by their uuid, major and minor triple.
 */
package net.belteria.gisprovider.beacons

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Beacon
import net.belteria.gisprovider.FileSource
import net.belteria.gisprovider.TiledSource

/**
 * All beacons of the data set, read once on first use.
 */
class BeaconProvider(fileSource: FileSource) {

    /**
     * A leaf holds UTF-8 lines "uuid;major;minor;globalId;x;y;level".
     */
    private class Parser(fileSource: FileSource) : TiledSource.Parser<GisBeacon>(fileSource) {
        /**
         * Blank lines are skipped; every other line needs seven fields, and a missing field or a
         * bad number throws, e.g. a major of 12a fails toInt.
         */
        override fun parseBytes(byteArray: ByteArray): List<GisBeacon> =
            byteArray.decodeToString().lines().filter { it.isNotBlank() }.map { it.split(";") }.map { f ->
                GisBeacon(f[0], f[1].toInt(), f[2].toInt(), f[3], Coordinate2d(f[4].toDouble(), f[5].toDouble()), f[6].toInt())
            }
    }

    /**
     * Held as a list, so each lookup scans the same records without calling allInfos again.
     */
    val beacons: Collection<GisBeacon> by lazy { TiledSource(Parser(fileSource)).allInfos().toList() }

    /**
     * distinct keeps the order in which each uuid first appears.
     */
    val uuids: List<String> by lazy { beacons.map { it.uuid }.distinct() }

    /**
     * A linear scan; when a triple occurs twice, the first match in beacons wins.
     */
    fun find(uuid: String, major: Int, minor: Int): GisBeacon? =
        beacons.firstOrNull { it.uuid == uuid && it.major == major && it.minor == minor }

    fun find(beacon: Beacon) = find(beacon.uuid, beacon.major, beacon.minor)
}
