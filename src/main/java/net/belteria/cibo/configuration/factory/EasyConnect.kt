/*
 * Builds the configuration used when a common option turns EasyConnect on. It reuses ETarif's
 * tracking setup and stop checks, and widens the valid area with the NRW and Limburg polygons and
 * a fixed set of station ids. create pairs an area of validity, built once by areaOfValidity, with
 * a rule generator that takes a trip. The rules read that area back through the configuration they
 * receive. Each trip's ticket window comes from its ISO 8601 validFrom and validTo, with fallbacks
 * to the time-adjusted current time and a fixed maximum length.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutSuggestionRule
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.ValidPositionRule
import net.belteria.cibo.util.GeoJsonData
import net.belteria.cibo.util.toPosition
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601
import net.belteria.geojson.GeometryCollection
import net.belteria.geojson.utils.containsPosition
import net.belteria.geojson.utils.distanceTo
import net.belteria.tracking.Event

internal object EasyConnect : IFactory {
    private const val MAX_TICKET_VALIDITY = 25200 // 7 hours

    override fun isSupporting(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Boolean {
        // Key and value are both lower-cased before comparing, so "EasyConnect" with "TRUE" also
        // matches. One matching option is enough, and an empty list gives false.
        return commonOptions
            .any { option ->
                option.key.lowercase() == "easyconnect"
                        && option.value.lowercase() == "true"
            }
    }

    override fun create(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Configuration {
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trim(),
            areaOfValidity = areaOfValidity(TestServers.contains(url)),
            trackingConfiguration = ETarif.trackingConfiguration,
            ruleGenerator = { trip, configuration, _ ->
                val now = DateTime()
                val startTime = now.plus(configuration.timeDifference ?: 0)
                val validFrom = trip.ticket.validFrom.parseIso8601() ?: startTime
                val validTo =
                    trip.ticket.validTo.parseIso8601()
                        ?: validFrom.plus(MAX_TICKET_VALIDITY)
                buildList {
                    // startTime is the current time shifted by timeDifference, or by 0 when that
                    // is null. If parseIso8601 yields null, validFrom falls back to startTime, and
                    // validTo falls back to validFrom plus MAX_TICKET_VALIDITY. So a ticket with
                    // neither date is valid from startTime to startTime + MAX_TICKET_VALIDITY.
                    add(MaxTravelTimeRule(validFrom, validTo))
                    add(ValidPositionRule(configuration.areaOfValidity))
                    // Test-server status is read again here from the configuration's baseUrl, so
                    // mocked locations are not checked on test servers.
                    if (!TestServers.contains(configuration.baseUrl)) {
                        add(MockLocationRule())
                    }
                    add(LeftStationITSuggestionRule())
                    add(ExitVehicleBeOutSuggestionRule())
                    // The reminder is anchored to startTime, the adjusted current time, not to the
                    // ticket's validFrom.
                    add(RemindToCheckOutRule(startTime))
                }
            },
        )
    }

    /**
     * Each check asks ETarif's area first and returns at once when ETarif already accepts, or
     * ignores, the stop. Only after that do EasyConnect's own ids and polygons decide.
     */
    fun areaOfValidity(isTestServer: Boolean): Configuration.AreaOfValidity {
        val etarifValidity = ETarif.areaOfValidity()

        // Testing polygons exist only on test servers. Otherwise this stays null, and the last
        // fallback in isAllowed then yields false.
        val testingPolygons: GeometryCollection? = if (isTestServer) {
            GeometryCollection(
                listOf(
                    GeoJsonData.testingPolygons.berlin,
                    GeoJsonData.testingPolygons.paindorf,
                    GeoJsonData.testingPolygons.ingolstadt,
                    GeoJsonData.testingPolygons.munich,
                )
            )
        } else null

        val nrwPolygons = GeoJsonData.nrwPolygons
        val limburgPolygons = GeoJsonData.limburgPolygons
        val polygons = GeometryCollection(
            arrayOf(
                nrwPolygons,
                limburgPolygons,
            )
        )
        // Station ids that are accepted for check-in beyond ETarif's, and that isIgnored does not
        // drop.
        val validNLIds = setOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
        )

        return object : Configuration.AreaOfValidity {
            override fun isIgnored(stopInfo: Event.StopInfo): Boolean {
                // A stop that ETarif ignores stays ignored. A stop with neither parentId nor id is
                // also ignored, with the parent id taking precedence.
                if (etarifValidity.isIgnored(stopInfo)) return true
                val parentId = stopInfo.parentId
                    ?: stopInfo.id
                    ?: return true
                // Ids with this prefix are ignored unless listed in validNLIds. Every other id is
                // kept.
                if (parentId.startsWith("")) return !validNLIds.contains(parentId)
                return false
            }

            override fun isAllowedForCheckIn(stopInfo: Event.StopInfo): Boolean {
                // If ETarif refuses check-in, only a parent or own id found in validNLIds allows
                // it. A stop with no id at all is refused.
                if (etarifValidity.isAllowedForCheckIn(stopInfo)) return true
                val parentId = stopInfo.parentId
                    ?: stopInfo.id
                    ?: return false
                return validNLIds.contains(parentId)
            }

            override fun isAllowed(stopInfo: Event.StopInfo): Boolean {
                if (etarifValidity.isAllowed(stopInfo)) return true
                // A stop without a coordinate counts as allowed. Otherwise the result comes from
                // the coordinate check below.
                val coordinate = stopInfo.coordinate ?: return true
                return isAllowed(coordinate)
            }

            override fun isAllowed(coordinate: Coordinate, accuracy: Int): Boolean {
                val position = coordinate.toPosition()
                // Checks run in this order: inside the NRW and Limburg polygons, then within
                // accuracy + 1000 of them, then inside the testing polygons. For example, with
                // accuracy 50 a distance of 1020 passes because 1020 < 1050. At a distance of
                // 1100, only the testing polygons can still accept.
                if (polygons.containsPosition(position)) return true
                val distance = polygons.distanceTo(position)
                if (distance < accuracy + 1000) return true
                return testingPolygons?.containsPosition(position) ?: false
            }
        }
    }
}
