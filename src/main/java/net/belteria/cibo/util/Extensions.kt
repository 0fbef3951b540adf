/*
 * Converts stop and coordinate values between the tracking, GIS and public types. The functions do
 * not depend on each other. toStopInfo writes a GIS stop's id and name into both the own and
 * parent fields, so calling toStop on its result gives back the same id and name.
 */
package net.belteria.cibo.util

import net.belteria.cibo.Stop
import net.belteria.cibo.supervisor.GisResult
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.geojson.Position
import net.belteria.tracking.Bundle
import net.belteria.tracking.Event.StopInfo
import net.belteria.gisprovider.stops.Stop as GISStop

/**
 * Parent name and id win over the stop's own ones: a parentName of "A" with a name of "B" gives
 * "A". If both of a pair are null, an IllegalArgumentException is thrown. stationId is always left
 * null.
 */
internal fun StopInfo.toStop(): Stop {
    return Stop(
        name = parentName ?: name
            ?: throw IllegalArgumentException("Provided StopInfo must have either `parentName` or `name` set!"),
        globalId = parentId ?: id
            ?: throw IllegalArgumentException("Provided StopInfo must have either `parentId` or `id` set!"),
        stationId = null,
        lat = this.coordinate?.lat,
        lon = this.coordinate?.lon
    )
}

internal fun GISStop.toStopInfo(): StopInfo {
    return StopInfo(
        id = this.id,
        parentId = this.id,
        name = this.name,
        parentName = this.name,
        omc = this.omc,
        nets = this.nets.map { StopInfo.Net(it.name, it.zones) },
        coordinate = this.coord.toWGS84(),
        isTransferStation = this.isTransferStation
    )
}

/**
 * The Position is built with the longitude first and the latitude second.
 */
internal fun Coordinate.toPosition() = Position(lon, lat)

/**
 * The check-out record of a supervisor result: a forced check-out is a CheckOut, anything else an
 * Assist; without a date the result counts from now.
 */
internal fun Bundle.CheckOutInfo.Companion.fromResult(result: GisResult) = Bundle.CheckOutInfo(
    datetime = result.checkOutDateTime ?: DateTime(),
    checkOutType = result.checkOutType.value,
    action = if (result.notification?.isForcedCheckOut == true) Bundle.CheckOutInfo.Action.CheckOut else Bundle.CheckOutInfo.Action.Assist
)
