/*
 * Builds a configuration matched on organization alone, whose validity area is a fixed polygon
 * plus, on test servers only, a collection of testing polygons used as the warning geometry. The
 * rule generator runs per trip: it reads the ticket window from the trip's ticket, falling back to
 * the time-adjusted now and MAX_TICKET_VALIDITY. It then adds travel-time, position,
 * mock-location, station-leaving and boundary-warning rules. The client must be one that
 * polygons() knows, or create throws.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidPositionRule
import net.belteria.cibo.supervisor.rules.ValidPositionWarningRule
import net.belteria.cibo.util.CheckOutDataGenerator
import net.belteria.cibo.util.GeoJsonData
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601
import net.belteria.geojson.Geometry
import net.belteria.geojson.GeometryCollection

object AVV : IFactory {

    /**
     * Fallback span, 7 * 60 * 60 = 25200, added to the ticket start when the ticket's end is
     * missing or cannot be parsed.
     */
    private const val MAX_TICKET_VALIDITY = 7 * 60 * 60

    override fun isSupporting(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean =
        organization == ""

    override fun create(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration {

        // Index 0 is always the area of validity; index 1 exists only on test servers and becomes
        // the warning geometry, which is why getOrNull(1) is used.
        val areas = polygons(client, TestServers.contains(url))

            // The generator shifts the clock by timeDifference, or by 0 when it is null, so a
            // missing ticket start becomes the adjusted now; a ticket with a start but no end ends
            // at that start plus MAX_TICKET_VALIDITY. MockLocationRule is skipped when baseUrl is
            // in TestServers, and the warning rule always checks against areas[0] with a 500.0
            // distance, never the testing collection.
            return Configuration(
                organization = organization,
                client = client,
                baseUrl = url.trim(),
                areaOfValidity = Configuration.AreaOfValidity.GeometryBased(
                    geometry = areas[0],
                    warningGeometry = areas.getOrNull(1)
                ),
                checkOutDataGenerator = CheckOutDataGenerator.DetailedPricingAsPrice,
                ruleGenerator = { trip, configuration, _ ->
                    val now = DateTime().plus(configuration.timeDifference ?: 0)
                    val validFrom = parseIso8601(trip.ticket.validFrom) ?: now
                    val validTo = parseIso8601(trip.ticket.validTo)
                        ?: validFrom.plus(MAX_TICKET_VALIDITY)

                    val rules = mutableListOf<Rule>()

                    rules += MaxTravelTimeRule(
                        ticketValidFrom = validFrom,
                        ticketValidTo = validTo
                    )

                    rules += ValidPositionRule(validPolygon = configuration.areaOfValidity)

                    if (!TestServers.contains(configuration.baseUrl))
                        rules += MockLocationRule()

                    rules += LeftStationITSuggestionRule()

                    rules += ValidPositionWarningRule(
                        validPolygon = areas[0],
                        maxDistance = 500.0
                    )

                    rules
                }
            )
    }

    private fun polygons(client: String, isTestServer: Boolean): List<Geometry> {
        val polygons = mutableListOf<Geometry>()

        // Any other client throws IllegalStateException, which propagates out of create.
        polygons += when (client) {
            "" -> GeoJsonData.avvPolygon
            else -> throw IllegalStateException("Unsupported client '$client'")
        }

        if (isTestServer)
            polygons += GeometryCollection(
                listOf(
                    GeoJsonData.testingPolygons.berlin,
                    GeoJsonData.testingPolygons.paindorf,
                    GeoJsonData.testingPolygons.ingolstadt
                )
            )

        return polygons
    }
}
