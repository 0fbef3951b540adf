package net.belteria.tracking.util

import net.belteria.gisprovider.stops.StopSearchResult
import net.belteria.tracking.Event

/**
 * One entry per area, in the result's order (nearest stop first, its nearest area first). The area
 * gives id, name, level, distance and coordinate; its stop gives the parent fields, omc and nets.
 */
internal fun StopSearchResult.toEventStopInfos(): List<Event.StopInfo> =
    stops.flatMapIndexed { i, stop ->
        stop.areas.mapIndexed { j, area ->
            Event.StopInfo(
                id = area.id,
                parentId = stop.id,
                name = area.name,
                parentName = stop.name,
                omc = stop.omc,
                level = area.level,
                distance = distances[i][j],
                nets = stop.nets.map { Event.StopInfo.Net(it.name, it.zones) },
                coordinate = area.coord.toWGS84(),
                isTransferStation = stop.isTransferStation
            )
        }
    }

/**
 * The nearest area, or null when nothing was found.
 */
internal fun StopSearchResult.toEventStopInfo(): Event.StopInfo? = toEventStopInfos().firstOrNull()
