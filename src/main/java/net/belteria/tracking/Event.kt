package net.belteria.tracking

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.DateTime

/**
 * One update of the tracking controller or one of its providers. The action tells which of the
 * optional fields are set.
 */
@Serializable
data class Event(
    val action: Action = Action.LocationUnknown,
    // Always written: a time equal to its default (now) would otherwise be left out and read back as the read time.
    @OptIn(ExperimentalSerializationApi::class) @EncodeDefault
    val datetime: DateTime = DateTime(),
    val tripId: String? = null,
    val location: Location? = null,
    val stopInfo: List<StopInfo>? = null,
    val beaconInfo: List<BeaconInfo>? = null,
    val vehicleInfo: List<VehicleInfo>? = null,
    val routeInfo: Boolean? = null,
    val altitude: Altitude? = null,
    val battery: BatteryInfo? = null,
    val type: List<String>? = null,
) {

    companion object {
        /**
         * Carries the last known location, and the vehicles of the last VehicleUpdate, forward
         * into the events that have none, so that for example a StopFound event gets the location
         * it was found at.
         */
        fun createFilledSequence(events: List<Event>): Sequence<Event> = sequence {
            var location: Location? = null
            var vehicleInfo: List<VehicleInfo>? = null
            events.forEach { event ->
                location = event.location ?: location
                if (event.action == Action.VehicleUpdate) vehicleInfo = event.vehicleInfo
                yield(event.copy(location = location, vehicleInfo = event.vehicleInfo ?: vehicleInfo))
            }
        }
    }

    /**
     * Two events are equal when everything but the time matches.
     */
    override fun equals(other: Any?): Boolean = other is Event && fields() == other.fields()

    override fun hashCode(): Int = fields().hashCode()

    private fun fields() =
        listOf(action, tripId, location, stopInfo, beaconInfo, vehicleInfo, routeInfo, altitude, battery, type)

    /**
     * The JSON key of each action is its serial name, e.g. "STOP_FOUND".
     */
    @Serializable
    enum class Action {
        @SerialName("START") Start,
        @SerialName("STOP") Stop,
        @SerialName("RESUME") Resume,
        @SerialName("STOP_FOUND") StopFound,
        @SerialName("STOP_LOST") StopLost,
        @SerialName("STOP_UPDATE") StopUpdate,
        @SerialName("LOCATION_UPDATE") LocationUpdate,
        @SerialName("LOCATION_UNKNOWN") LocationUnknown,
        @SerialName("BEACON_UPDATE") BeaconUpdate,
        @SerialName("VEHICLE_UPDATE") VehicleUpdate,
        @SerialName("VEHICLE_FOUND") VehicleFound,
        @SerialName("VEHICLE_LOST") VehicleLost,
        @SerialName("ROUTE_UPDATE") RouteUpdate,
        @SerialName("ALTITUDE_UPDATE") AltitudeUpdate,
        @SerialName("BATTERY_UPDATE") BatteryUpdate,
        @SerialName("NOTIFICATION") Notification;

        val jsonKey: String
            get() = serializer().descriptor.getElementName(ordinal)
    }

    /**
     * source is "gps", "beacon", "checkin" or "checkout".
     */
    @Serializable
    data class Location(
        val wgs84: Coordinate? = null,
        val accuracy: Int? = null,
        val level: Int? = null,
        val altitude: Double? = null,
        val speed: Double? = null,
        val source: String? = null,
        val mockLocation: Boolean = false,
    )

    @Serializable
    data class StopInfo(
        val id: String? = null,
        val parentId: String? = null,
        val name: String? = null,
        val parentName: String? = null,
        val omc: Int = 0,
        val level: Int? = null,
        val distance: Double? = null,
        val nets: List<Net>? = null,
        val coordinate: Coordinate? = null,
        val isTransferStation: Boolean = false,
    ) {
        @Serializable
        data class Net(val name: String, val zones: List<Int>)
    }

    @Serializable
    data class BeaconInfo(
        val uuid: String,
        val major: Int,
        val minor: Int,
        val globalId: String,
        val coord: Coordinate2d,
        val level: Int,
        val distance: Double? = null,
    )

    /**
     * Equality covers the constructor fields only, so a vehicle seen again with other bytes or
     * another next stop is the same vehicle.
     */
    @Serializable
    data class VehicleInfo(
        val lineName: String?,
        val direction: String?,
        val id: String?,
    ) {
        var nextStop: String? = null
        var bytes: String? = null
        var connectible: Connectible? = null
        // Always written, as datetime is.
        @OptIn(ExperimentalSerializationApi::class) @EncodeDefault
        var firstSeenAt: DateTime = DateTime()
    }

    /**
     * pressure in kPa, height in metres.
     */
    @Serializable
    data class Altitude(val pressure: Double, val height: Double)

    @Serializable
    data class BatteryInfo(val percentage: Int)
}
