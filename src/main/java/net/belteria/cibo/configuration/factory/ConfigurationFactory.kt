/*
 * Chooses a concrete factory by asking each in turn whether it supports the given organization,
 * client, URL and options, then delegates creation to the first one that does. Both entry points
 * lowercase organization and client before matching, so each factory's checks see lowercase
 * values.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.CommonOption
import net.belteria.cibo.configuration.Configuration

class ConfigurationFactory : IFactory {

    /**
     * A lazy sequence searched by firstOrNull, so order decides the winner when several factories
     * would accept the same inputs; Demo and ETarif are tried last.
     */
    private val factories = sequenceOf(
        BB2,

        VRN,
        GVH,
        EasyConnect,
        VORFactory,
        RVV,
        MVV,
        AVV,

        Demo,
        ETarif
    )

    private fun findFactory(organization: String, client: String, url: String, commonOptions: List<CommonOption>): IFactory? =
        factories.firstOrNull { it.isSupporting(organization, client, url, commonOptions) }

    override fun isSupporting(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean {
        val organization = organization.lowercase()
        val client = client.lowercase()

        return findFactory(organization, client, url, commonOptions) != null
    }

    override fun create(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration {
        // The URL is trimmed only when passed to create, not for the support check.
        val factory = findFactory(organization.lowercase(), client.lowercase(), url, commonOptions)
            ?: throw IllegalArgumentException("No matching configuration found for organization '$organization' and client '$client'.")

        return factory.create(
            organization = organization.lowercase(),
            client = client.lowercase(),
            url = url.trim(),
            commonOptions = commonOptions
        )
    }
}
