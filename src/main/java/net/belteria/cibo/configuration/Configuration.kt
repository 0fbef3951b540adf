package net.belteria.cibo.configuration

import net.belteria.cibo.CurrentTrip
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.util.CheckOutDataGenerator
import net.belteria.cibo.util.toPosition
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.geojson.Geometry
import net.belteria.geojson.utils.containsPosition
import net.belteria.geojson.utils.distanceTo
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event
import net.belteria.tracking.ProviderType
import net.belteria.tracking.TrackingConfiguration
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The settings of one organization and client, as made by the factories in
 * [net.belteria.cibo.configuration.factory].
 *
 * [timeDifference] is the server's clock ahead of the device's, in seconds.
 */
data class Configuration(
    val organization: String,
    val client: String,
    val baseUrl: String,
    val areaOfValidity: AreaOfValidity,
    val ruleGenerator: (CurrentTrip, Configuration, GisProvider) -> List<Rule>,
    val trackingConfiguration: TrackingConfiguration = TrackingConfiguration(
        listOf(
            ProviderType.LocationBLE,
            ProviderType.StopInfo,
            ProviderType.RouteInfo,
            ProviderType.VehicleInfoIvanto,
            ProviderType.AltitudeInfo,
            ProviderType.BatteryInfo
        )
    ),
    val checkOutDataGenerator: CheckOutDataGenerator = CheckOutDataGenerator.Default,
    val i18nSource: I18nSource = I18nDefaultImpl(),
    val notifications: NotificationConfiguration = NotificationConfiguration(true),
    val getNearbyStops: GetNearbyStopsConfiguration = GetNearbyStopsConfiguration(false),
    val timeDifference: Int? = null,
    val invalidQrCodeImage: String? = null,
    val allowMockLocationForCheckInOut: Boolean = false,
    val checkInOutTimeOut: Duration = 30.seconds,
) {

    fun currentTime(): DateTime = DateTime().plus(timeDifference ?: 0)

    data class NotificationConfiguration(val showActions: Boolean)

    data class GetNearbyStopsConfiguration(val addLastTrackedStop: Boolean)

    /**
     * Where a ticket is valid. An ignored stop is left out of nearby stops and uploads.
     */
    interface AreaOfValidity {
        fun isIgnored(stopInfo: Event.StopInfo): Boolean
        fun isAllowedForCheckIn(stopInfo: Event.StopInfo): Boolean
        fun isAllowed(stopInfo: Event.StopInfo): Boolean

        /**
         * [accuracy] in metres widens the area.
         */
        fun isAllowed(coordinate: Coordinate, accuracy: Int = 0): Boolean

        /**
         * Valid inside [geometry] or less than 1000 m plus the accuracy away from it, and inside
         * [warningGeometry] (the test areas). A stop without a coordinate is allowed.
         */
        data class GeometryBased(val geometry: Geometry, val warningGeometry: Geometry? = null) : AreaOfValidity {
            override fun isIgnored(stopInfo: Event.StopInfo): Boolean = false

            override fun isAllowedForCheckIn(stopInfo: Event.StopInfo): Boolean = isAllowed(stopInfo)

            override fun isAllowed(stopInfo: Event.StopInfo): Boolean {
                val coordinate = stopInfo.coordinate ?: return true
                return isAllowed(coordinate)
            }

            override fun isAllowed(coordinate: Coordinate, accuracy: Int): Boolean {
                val position = coordinate.toPosition()
                if (geometry.containsPosition(position)) return true
                if (geometry.distanceTo(position) < accuracy + 1000) return true
                return warningGeometry?.containsPosition(position) ?: false
            }
        }

        /**
         * Valid at stops that lie in one of [nets] (a stop's net by name, one of its zones in
         * [Net.net] or [Net.subNet]) or whose id is in [allowedStopIds]; stops whose id is in
         * [ignoredStopIds] are ignored. A stop without nets, and any coordinate, is allowed.
         */
        data class NetBased(
            val nets: List<Net>,
            val allowedStopIds: List<String>,
            val ignoredStopIds: List<String>,
        ) : AreaOfValidity {
            override fun isIgnored(stopInfo: Event.StopInfo): Boolean =
                ignoredStopIds.contains(stopInfo.parentId ?: stopInfo.id)

            override fun isAllowedForCheckIn(stopInfo: Event.StopInfo): Boolean = isAllowed(stopInfo)

            override fun isAllowed(stopInfo: Event.StopInfo): Boolean {
                if (allowedStopIds.contains(stopInfo.parentId ?: stopInfo.id)) return true
                val stopNets = stopInfo.nets ?: return true
                return stopNets.any { stopNet ->
                    nets.any { net ->
                        net.name == stopNet.name && stopNet.zones.any { it in net.net || it in net.subNet }
                    }
                }
            }

            override fun isAllowed(coordinate: Coordinate, accuracy: Int): Boolean = true

            data class Net(val name: String, val net: Set<Int>, val subNet: Set<Int>)
        }
    }
}
