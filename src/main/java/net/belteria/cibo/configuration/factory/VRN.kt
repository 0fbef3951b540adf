/*
 * Builds the configuration for requests where both organization and client are empty. It uses a
 * net-based validity area made from one fixed zone and a rule generator that runs for each trip.
 * validZone supplies that zone to create, and the generator reads areaOfValidity, baseUrl and
 * timeDifference back from the configuration it is handed. Validity is checked against
 * traffic-network numbers, so no stop provider is needed, and an exit suggestion rule joins the
 * common tail.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutSuggestionRule
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601

/**
 * Stateless singleton; nothing is cached, so each create call builds a fresh zone.
 */
object VRN : IFactory {
    /**
     * Both organization and client must be empty; url and options are ignored.
     */
    override fun isSupporting(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Boolean = organization.isEmpty() && client.isEmpty()

    /**
     * The net numbers and the subNet set are fixed literals; editing them changes the area that
     * ValidTrafficNetworkRule receives through configuration.areaOfValidity.
     */
    private fun validZone(): Configuration.AreaOfValidity.NetBased.Net {
        // These are sets, so a repeated number collapses silently and the order of the literals
        // has no effect.
        return Configuration.AreaOfValidity.NetBased.Net(
            name = "",
            net = setOf(
                2,
                26,
                162,
                173,
                174,
                183,
                193,
                195,
                213,
                217,
                218,
                222,
                233,
                242,
                300,
                310,
                312,
                313,
                314,
                316,
                317,
                318,
                320,
                321,
                322,
                323,
                325,
                327,
                330,
                331,
                332,
                333,
                340,
                341,
                343,
                345,
                346,
                348,
                349,
                351,
                352,
                400,
                401,
                402,
                403,
                404,
                406,
                407,
                408,
                409,
                410,
                412,
                413,
                414,
                415,
                416,
                418,
                420,
                422,
                423,
                424,
                425,
                426,
                427,
                428,
                429,
                430,
                435,
                450,
                451,
                452,
                453,
                454,
                455,
                456,
                457,
                458,
                459,
                460,
                461,
                462,
                463,
                464,
                465,
                466,
                467,
                468,
                470,
                471,
                472,
                473,
                474,
                476,
                477,
                480,
                541,
                542,
                640,
                641,
                642,
                643,
                644,
                645,
                646,
                660,
                661,
                670,
                671,
            ),
            subNet = setOf(12)
        )
    }

    /**
     * The url is trimmed before it is stored. The generator's third argument is ignored because
     * none of the rules built here take a provider.
     */
    override fun create(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>
    ): Configuration {
        // Besides the identifiers, only areaOfValidity and ruleGenerator are set, so notification,
        // nearby-stop and tracking settings keep Configuration's defaults. Worked example: with
        // timeDifference null, checkTime is now; if validTo fails to parse, the end is validFrom +
        // 25200, the same fallback that the other factory keeps as a named constant.
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trim(),
            areaOfValidity = Configuration.AreaOfValidity.NetBased(
                listOf(validZone()),
                listOf("", ""),
                listOf("")
            ),
            ruleGenerator = { currentTrip, configuration, _ ->
                val now = DateTime()
                val checkTime = now + (configuration.timeDifference ?: 0)
                val ticketValidFrom = parseIso8601(currentTrip.ticket.validFrom) ?: checkTime
                val ticketValidTo = parseIso8601(currentTrip.ticket.validTo)
                    ?: (ticketValidFrom + 25200)

                listOf(
                    MaxTravelTimeRule(ticketValidFrom, ticketValidTo),
                    ValidTrafficNetworkRule(
                        areaOfValidity = configuration.areaOfValidity
                    ),
                ).run {
                    // Reads the configuration's baseUrl when the rules are generated;
                    // MockLocationRule is appended only when TestServers.contains does not match
                    // it.
                    if (!TestServers.contains(configuration.baseUrl)) {
                        // The plus operator returns a new list, so the mock check comes third,
                        // after MaxTravelTimeRule and ValidTrafficNetworkRule.
                        this + listOf(MockLocationRule())
                    } else {
                        // A matching url leaves the list at the two base rules.
                        this
                    }
                }.run {
                    // Appended in every case, giving five or six rules; RemindToCheckOutRule is
                    // built here with the shifted check time alone.
                    this + listOf(
                        LeftStationITSuggestionRule(),
                        ExitVehicleBeOutSuggestionRule(),
                        RemindToCheckOutRule(checkTime)
                    )
                }
            }
        )
    }
}
