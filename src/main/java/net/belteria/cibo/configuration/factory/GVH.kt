/*
 * Configures the GVH client, which is recognised purely by its organization and client. The area
 * of validity is a geometry-based check against the GVH polygon, and on test servers the testing
 * polygons are passed as a warning geometry. The rule generator takes each trip's ticket window
 * from validFrom and validTo, falling back to the adjusted current time and a fixed maximum
 * length. It then adds position, mock-location, left-station and stopped-travel rules. Tracking
 * uses an explicit provider list, LocationBLE, RouteInfo, StopInfo and BatteryInfo, rather than
 * ETarif's configuration.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.LeftStationITRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.StoppedTravelBeOut
import net.belteria.cibo.supervisor.rules.ValidPositionRule
import net.belteria.cibo.util.GeoJsonData
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601
import net.belteria.geojson.GeometryCollection
import net.belteria.tracking.ProviderType
import net.belteria.tracking.TrackingConfiguration

internal object GVH : IFactory {
    private const val MAX_TICKET_VALIDITY = 25200 // 7 hours

    override fun isSupporting(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Boolean {
        // Both organization and client must equal fixed literals. url and commonOptions play no
        // part in the match.
        return organization == ""
                && client == ""
    }

    override fun create(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Configuration {
        // Test-server status is taken from the untrimmed url for the area, while baseUrl stores
        // the trimmed form.
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trim(),
            areaOfValidity = areaOfValidity(TestServers.contains(url)),
            ruleGenerator = { trip, configuration, _ ->
                val now = DateTime()
                val startTime = now.plus(configuration.timeDifference ?: 0)
                val validFrom = trip.ticket.validFrom.parseIso8601() ?: startTime
                val validTo =
                    trip.ticket.validTo.parseIso8601()
                        ?: validFrom.plus(MAX_TICKET_VALIDITY)
                buildList {
                    // A missing validFrom becomes the adjusted current time, and a missing validTo
                    // becomes validFrom plus MAX_TICKET_VALIDITY. So the travel-time rule always
                    // gets both ends of the window.
                    add(MaxTravelTimeRule(validFrom, validTo))
                    add(ValidPositionRule(configuration.areaOfValidity))
                    // MockLocationRule is left out whenever baseUrl is a test server.
                    if (!TestServers.contains(configuration.baseUrl)) {
                        add(MockLocationRule())
                    }
                    // This list uses the non-suggestion LeftStationITRule and adds
                    // StoppedTravelBeOut, unlike the suggestion rules in EasyConnect.kt.
                    add(LeftStationITRule())
                    add(StoppedTravelBeOut())
                }
            },
            trackingConfiguration = TrackingConfiguration(
                providers = listOf(
                    ProviderType.LocationBLE,
                    ProviderType.RouteInfo,
                    ProviderType.StopInfo,
                    ProviderType.BatteryInfo,
                )
            ),
        )
    }

    fun areaOfValidity(isTestServer: Boolean): Configuration.AreaOfValidity {
        // On test servers the testing polygons go into warningGeometry, not into the main
        // geometry. Elsewhere no warning geometry is set.
        val testingPolygons: GeometryCollection? = if (isTestServer) {
            GeometryCollection(
                listOf(
                    GeoJsonData.testingPolygons.berlin,
                    GeoJsonData.testingPolygons.paindorf,
                    GeoJsonData.testingPolygons.ingolstadt,
                    GeoJsonData.testingPolygons.munich,
                )
            )
        } else {
            null
        }

        return Configuration.AreaOfValidity.GeometryBased(
            geometry = GeoJsonData.gvhPolygon,
            warningGeometry = testingPolygons,
        )
    }
}
