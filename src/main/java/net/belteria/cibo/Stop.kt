package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate

/**
 * A stop as offered to the app. [globalId] identifies it; [distance] is set by nearby searches.
 */
@Serializable
data class Stop(
    val name: String,
    val globalId: String,
    val distance: Double? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val stationId: String? = null
) {
    /**
     * The stop's position, or null when lat or lon is missing.
     */
    val wgs84: Coordinate?
        get() = if (lat != null && lon != null) Coordinate(lat, lon) else null
}
