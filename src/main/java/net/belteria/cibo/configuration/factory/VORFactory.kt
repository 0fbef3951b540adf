/*
 * Builds the client configuration for an empty organization. The configuration has a
 * geometry-based validity area, a fixed set of tracking providers and a rule generator that runs
 * for each trip. create passes areaOfValidity and the TestServers.contains result into the
 * Configuration. The generator later reads baseUrl, areaOfValidity and timeDifference back from
 * the configuration it is given to assemble the supervisor rules. borderStops supplies the fixed
 * stop list to the border rule, and whether TestServers.contains matches the base url decides one
 * of the rules.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.Stop
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.ValidPositionBorderStopRule
import net.belteria.cibo.util.GeoJsonData
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601
import net.belteria.geojson.GeometryCollection
import net.belteria.tracking.ProviderType
import net.belteria.tracking.TrackingConfiguration

/**
 * Stateless singleton implementing IFactory; it holds only the constant below, so isSupporting and
 * create can be called in any order and any number of times.
 */
object VORFactory : IFactory {

    /**
     * The client, url and options arguments play no part in the answer.
     */
    override fun isSupporting(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Boolean {
        // True for any request with an empty organization, so every input the VRN factory accepts
        // (empty organization and empty client) is accepted here too.
        return organization.isEmpty()
    }

    /**
     * Fallback ticket length: when validTo cannot be parsed, the end is validFrom plus this value,
     * in whatever unit DateTime's plus operator takes.
     */
    private const val MAX_TICKET_VALIDITY = 25200

    /**
     * Only the trimmed url is stored as baseUrl, while the warning geometry is chosen from the
     * untrimmed url; the generator built here runs later with the finished configuration and a
     * provider.
     */
    override fun create(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Configuration {
        // Worked example for the generator: with timeDifference null, checkTime equals now; if
        // validFrom and validTo both fail to parse, MaxTravelTimeRule spans checkTime to checkTime
        // + MAX_TICKET_VALIDITY. The border rule gets a freshly built borderStops list and the
        // provider's stopProvider on every run.
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trim(),
            areaOfValidity = areaOfValidity(TestServers.contains(url)),
            notifications = Configuration.NotificationConfiguration(false),
            getNearbyStops = Configuration.GetNearbyStopsConfiguration(true),
            trackingConfiguration = TrackingConfiguration(
                listOf(
                    ProviderType.LocationBLE,
                    ProviderType.RouteInfo,
                    ProviderType.StopInfo,
                    ProviderType.BatteryInfo
                )
            ),
            ruleGenerator = { currentTrip, configuration, provider ->
                val now = DateTime()
                val checkTime = now + (configuration.timeDifference ?: 0)
                val ticketValidFrom = parseIso8601(currentTrip.ticket.validFrom) ?: checkTime
                val ticketValidTo =
                    parseIso8601(currentTrip.ticket.validTo)?: ticketValidFrom + MAX_TICKET_VALIDITY
                listOf(
                    MaxTravelTimeRule(ticketValidFrom, ticketValidTo),
                    ValidPositionBorderStopRule(
                        areaOfValidity = configuration.areaOfValidity,
                        borderStops = borderStops(),
                        stopProvider = provider.stopProvider
                    ),
                ).run {
                    // The check uses the baseUrl of the configuration passed to the generator, not
                    // the create argument, so MockLocationRule is added only when
                    // TestServers.contains does not match that stored url.
                    if (!TestServers.contains(configuration.baseUrl)) {
                        // The plus operator returns a new list, keeping the two base rules first
                        // and the mock check third.
                        this + listOf(MockLocationRule())
                    } else {
                        // With a matching url the list stays at the two base rules before the
                        // common tail is added.
                        this
                    }
                }
                    .run {
                        // Appended in every case, so the final list holds four or five rules;
                        // RemindToCheckOutRule receives the shifted check time and 15.0.
                        this + listOf(
                            LeftStationITSuggestionRule(),
                            RemindToCheckOutRule(checkTime, 15.0)
                        )
                    }
            }
        )
    }

    /**
     * Public and without side effects: the geometry is always the VOR polygon and only
     * warningGeometry varies. areaOfValidity(true) adds a collection of four testing polygons, and
     * areaOfValidity(false) leaves it null.
     */
    fun areaOfValidity(isTestServer: Boolean): Configuration.AreaOfValidity {
        return Configuration.AreaOfValidity.GeometryBased(
            geometry = GeoJsonData.vorPolygon,
            warningGeometry = if (isTestServer) GeometryCollection(
                listOf(
                    GeoJsonData.testingPolygons.berlin,
                    GeoJsonData.testingPolygons.paindorf,
                    GeoJsonData.testingPolygons.ingolstadt,
                    GeoJsonData.testingPolygons.munich
                )
            ) else null
        )
    }

    /**
     * Builds a new list on each call, and the rule generator calls it on each run; each Stop
     * carries fixed latitude and longitude values used by ValidPositionBorderStopRule.
     */
    private fun borderStops(): List<Stop> {
        // Silences the IDE's grammar inspection, which would otherwise flag the German place
        // names.
        @Suppress("GrazieInspection")
        return listOf(
            Stop("Ardagger-Markt Donaubrücke/Tiefenbach", "", lat = 48.21022, lon = 14.85772),
            Stop("Ausschlag-Zöbern Bahnhof", "", lat = 47.53308, lon = 16.08319),
            Stop("Baumgarten-Schattendorf", "", lat = 47.72775, lon = 16.51792),
            Stop("Bernhardsthal Bahnhof", "", lat = 48.68745, lon = 16.87906),
            Stop("Burgauberg Gasthaus Bleier", "", lat = 47.15284, lon = 16.11474),
            Stop("Burgauberg Gh. Kruiss", "", lat = 47.13545, lon = 16.11427),
            Stop("", "", lat = 47.6038, lon = 16.62029),
            Stop("Dorfstetten Fahrnersäge", "", lat = 48.3087, lon = 14.98593),
            Stop("Ennsdorf", "", lat = 48.21656, lon = 14.49594),
            Stop("Erlaufklause", "", lat = 47.83246, lon = 15.28341),
            Stop("", "", lat = 48.76437, lon = 14.98527),
            Stop("Grametten Bundesstraße", "", lat = 48.99449, lon = 15.11318),
            Stop("Grieselstein Schaufelberg", "", lat = 46.97028, lon = 16.11530),
            Stop("Henndorf Volksschule", "", lat = 46.98259, lon = 16.14688),
            Stop("Hollenstein/Ybbs Abzw. Weyer", "", lat = 47.82538, lon = 14.75285),
            Stop("Jennersdorf Bahnhof", "", lat = 46.93506, lon = 16.13939),
            Stop("", "", lat = 48.56319, lon = 14.72775),
            Stop("Kittsee", "", lat = 48.08111, lon = 17.07124),
            Stop("Lassing Gh. Fahrnberger", "", lat = 47.74354, lon = 14.89337),
            Stop("Loipersbach-Schattendorf Bhf.", "", lat = 47.70091, lon = 16.49179),
            Stop("Marchegg", "", lat = 48.24936, lon = 16.91842),
            Stop("Markt Allhau Großschedlmühle", "", lat = 47.29028, lon = 16.06695),
            Stop("Mitterbach/Erlaufsee Josefsrotte", "", lat = 47.82827, lon = 15.30683),
            Stop("Mogersdorf", "", lat = 46.94552, lon = 16.22917),
            Stop("", "", lat = 47.36839, lon = 16.02202),
            Stop("Nickelsdorf", "", lat = 47.94251, lon = 17.08687),
            Stop("Pinkafeld Bf.", "", lat = 47.37090, lon = 16.11685),
            Stop("Ramingdorf-Haidershofen Bf.", "", lat = 48.06792, lon = 14.45965),
            Stop("Rudersdorf Siedlung", "", lat = 47.05386, lon = 16.11271),
            Stop("Semmering", "", lat = 47.63915, lon = 15.83073),
            Stop("", "", lat = 48.22776, lon = 14.52855),
            Stop("Unterretzbach", "", lat = 48.76496, lon = 16.00795),
            Stop("Waidhofen/Ybbs", "", lat = 47.95836, lon = 14.76767),
        )
    }

}
