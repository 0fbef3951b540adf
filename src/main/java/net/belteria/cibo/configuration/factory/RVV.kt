/*
 * Configures the RVV organization. Per configuration, polygons returns the RVV polygon and, on
 * test servers, a testing collection after it. The first entry serves both as the area of validity
 * and as the geometry for a position warning rule. The second entry, when present, is the area's
 * warning geometry. Each trip's ticket window comes from validFrom and validTo with fallbacks, and
 * check-out data uses detailed pricing as the price.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.ValidPositionRule
import net.belteria.cibo.supervisor.rules.ValidPositionWarningRule
import net.belteria.cibo.util.CheckOutDataGenerator
import net.belteria.cibo.util.GeoJsonData
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601
import net.belteria.geojson.Geometry
import net.belteria.geojson.GeometryCollection

internal object RVV : IFactory {
    private const val MAX_TICKET_VALIDITY = 25200 // 7 hours

    override fun isSupporting(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Boolean {
        // Only organization is matched here. An unsupported client passes this check but makes
        // create throw through polygons.
        return organization == ""
    }

    override fun create(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Configuration {
        // first() is always the RVV polygon, because polygons either adds it or throws.
        // getOrNull(1) is null unless the url is a test server.
        val geometries = polygons(client, TestServers.contains(url))
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trim(),
            areaOfValidity = Configuration.AreaOfValidity.GeometryBased(geometries.first(), geometries.getOrNull(1)),
            checkOutDataGenerator = CheckOutDataGenerator.DetailedPricingAsPrice,
            ruleGenerator = { trip, configuration, _ ->
                val now = DateTime()
                val startTime = now.plus(configuration.timeDifference ?: 0)
                val validFrom = trip.ticket.validFrom.parseIso8601() ?: startTime
                val validTo =
                    trip.ticket.validTo.parseIso8601()
                        ?: validFrom.plus(MAX_TICKET_VALIDITY)
                buildList {
                    // A null validFrom becomes the time-adjusted current time, and a null validTo
                    // becomes validFrom plus MAX_TICKET_VALIDITY.
                    add(MaxTravelTimeRule(validFrom, validTo))
                    add(ValidPositionRule(configuration.areaOfValidity))
                    // MockLocationRule applies only off test servers, judged by the trimmed
                    // baseUrl.
                    if (!TestServers.contains(configuration.baseUrl)) {
                        add(MockLocationRule())
                    }
                    add(LeftStationITSuggestionRule())
                    // The warning rule uses only the RVV polygon with 500.0, so the testing
                    // polygons never affect it.
                    add(ValidPositionWarningRule(geometries.first(), 500.0))
                }
            },
        )
    }

    private fun polygons(client: String, isTestServer: Boolean): List<Geometry> = buildList {
        // Exactly one client literal is accepted. Any other value throws IllegalStateException
        // through error.
        when (client) {
            "" -> add(GeoJsonData.rvvPolygon)
            else -> error("Unsupported client '$client'")
        }
        // Unlike MVV's test collection, this one also includes Munich.
        if (isTestServer) {
            add(
                GeometryCollection(
                    listOf(
                        GeoJsonData.testingPolygons.berlin,
                        GeoJsonData.testingPolygons.paindorf,
                        GeoJsonData.testingPolygons.ingolstadt,
                        GeoJsonData.testingPolygons.munich,
                    )
                )
            )
        }
    }
}
