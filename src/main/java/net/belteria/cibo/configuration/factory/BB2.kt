/*
 * Derives a configuration from the one ETarif builds for the same inputs, replacing only its i18n
 * source and rule generator through copy. The client selects a per-client text source, falling
 * back to I18nDefaultImpl for any unlisted client. Each trip's rules are ETarif's basic rules
 * followed by stop-stay, station-leaving, vehicle-exit and check-out reminder rules.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.customizers.bb2.BB2I18nSource
import net.belteria.cibo.customizers.bb2.RLGI18nSource
import net.belteria.cibo.customizers.bb2.RVMI18nSource
import net.belteria.cibo.customizers.bb2.VKUI18nSource
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutRule
import net.belteria.cibo.supervisor.rules.LeftStationITRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.common.util.DateTime

object BB2 : IFactory {

    override fun isSupporting(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean = (
        organization == "amcon" && client == "" ||
        organization == "amcon" && client == "" ||
        organization == "amcon" && client == "" ||
        organization == "amcon" && client == ""
        )

    override fun create(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration {

        // Matching uses exact lowercase names; ConfigurationFactory lowercases the client before
        // calling create, so mixed-case input still selects the right source.
        val i18nSource: I18nSource = when(client) {
            "bb2" -> BB2I18nSource()
            "rlg" -> RLGI18nSource()
            "rvm" -> RVMI18nSource()
            "vku" -> VKUI18nSource()
            else -> I18nDefaultImpl()
        }

        // now is shifted by the configuration's timeDifference, treating null as 0, before it
        // reaches RemindToCheckOutRule, so the reminder works from the adjusted clock rather than
        // the raw device time.
        return ETarif.create(organization, client, url, commonOptions).copy(
            i18nSource = i18nSource,
            ruleGenerator = { trip, configuration, _ ->
                val now = DateTime().plus(configuration.timeDifference ?: 0)

                ETarif.basicRules(trip.ticket, configuration) + listOf(
                    MaxStopStayDurationRule(),
                    LeftStationITRule(),
                    ExitVehicleBeOutRule(),
                    RemindToCheckOutRule(now)
                )
            }
        )
    }
}
