package net.belteria.tracking.providers.beaconInfo

import net.belteria.gisprovider.beacons.GisBeacon
import net.belteria.tracking.Event

/**
 * The iBeacon UUIDs scanned for; the beacons of the shipped GIS data use this one.
 */
val UUIDs: HashSet<String> = hashSetOf("B106C43C-A700-4F1C-AD4E-EEF29B9ED4F1")

fun Event.BeaconInfo.Companion.fromGisBeacon(gisBeacon: GisBeacon, distance: Double): Event.BeaconInfo =
    Event.BeaconInfo(
        uuid = gisBeacon.uuid,
        major = gisBeacon.major,
        minor = gisBeacon.minor,
        globalId = gisBeacon.globalId,
        coord = gisBeacon.coord,
        level = gisBeacon.level,
        distance = distance
    )
