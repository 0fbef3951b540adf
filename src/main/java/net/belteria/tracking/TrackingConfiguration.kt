/*
 * Holds the provider types a tracking session should build, plus stop-info settings that default
 * to both constructor flags true.
 */
package net.belteria.tracking

import net.belteria.tracking.providers.stopInfo.StopInfoProviderConfiguration

data class TrackingConfiguration(
    val providers: List<ProviderType>,
    val stopInfoProviderConfiguration: StopInfoProviderConfiguration = StopInfoProviderConfiguration(true, true)
)
