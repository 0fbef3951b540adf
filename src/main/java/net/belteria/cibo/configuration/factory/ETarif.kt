/*
 * Builds the configuration chosen when the common options contain etarif=true, in any letter case.
 * It uses stop-id validity and a smaller tracking set. For each trip, the rule generator calls
 * basicRules with that trip's ticket and the configuration.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidPositionRule
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.parseIso8601
import net.belteria.tracking.Event
import net.belteria.tracking.ProviderType
import net.belteria.tracking.TrackingConfiguration

/**
 * The nationwide tariff, chosen through the common option etarif=true. Other configurations
 * build on it (BB2, EasyConnect).
 */
object ETarif : IFactory {
    /**
     * These seconds are added to validFrom when the ticket's end time cannot be parsed.
     */
    private const val MAX_TICKET_VALIDITY = 25200 // 7 hours

    /**
     * Unlike Configuration's default, this set leaves out the VehicleInfoIvanto and AltitudeInfo
     * providers.
     */
    val trackingConfiguration = TrackingConfiguration(
        listOf(
            ProviderType.LocationBLE,
            ProviderType.RouteInfo,
            ProviderType.StopInfo,
            ProviderType.BatteryInfo
        )
    )

    /**
     * Organization, client and url are not checked. One matching option is enough.
     */
    override fun isSupporting(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean =
        commonOptions.any { it.key.lowercase() == "etarif" && it.value.lowercase() == "true" }

    /**
     * The url is trimmed. The rule generator ignores its GisProvider argument.
     */
    override fun create(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration =
        Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trim(),
            areaOfValidity = areaOfValidity(),
            trackingConfiguration = trackingConfiguration,
            ruleGenerator = { trip, configuration, _ -> basicRules(trip.ticket, configuration) }
        )

    fun basicRules(ticket: Ticket, configuration: Configuration): List<Rule> {
        val now = configuration.currentTime()
        // Missing or unparsable times fall back. validFrom becomes now on the server's clock, and
        // validTo becomes validFrom plus 25200 s, so a start of 10:00 ends at 17:00.
        val validFrom = parseIso8601(ticket.validFrom) ?: now
        val validTo = parseIso8601(ticket.validTo) ?: validFrom.plus(MAX_TICKET_VALIDITY)

        val rules = mutableListOf<Rule>(
            MaxTravelTimeRule(validFrom, validTo),
            ValidPositionRule(configuration.areaOfValidity)
        )
        if (!TestServers.contains(configuration.baseUrl))
            rules += MockLocationRule()
        rules += LeftStationITSuggestionRule()

        return rules
    }

    /**
     * Valid at German stops (global ids "de:..."); a stop without an id is ignored. A position
     * alone does not tell the tariff, so every coordinate is allowed.
     */
    fun areaOfValidity(): Configuration.AreaOfValidity = object : Configuration.AreaOfValidity {
        // The parent's id takes precedence over the stop's own id. A stop with neither is ignored.
        override fun isIgnored(stopInfo: Event.StopInfo): Boolean = (stopInfo.parentId ?: stopInfo.id) == null

        override fun isAllowedForCheckIn(stopInfo: Event.StopInfo): Boolean = isAllowed(stopInfo)

        override fun isAllowed(stopInfo: Event.StopInfo): Boolean =
            (stopInfo.parentId ?: stopInfo.id)?.startsWith("de:") ?: false

        override fun isAllowed(coordinate: Coordinate, accuracy: Int): Boolean = true
    }
}
