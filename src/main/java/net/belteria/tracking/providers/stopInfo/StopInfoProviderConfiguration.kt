/*
 * Holds the switches for GPS snapping onto stops with beacons and for the timed stop-lost check,
 * whose timeout defaults to 30 seconds.
 */
package net.belteria.tracking.providers.stopInfo

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class StopInfoProviderConfiguration(
    val allowGpsSnapOnStopsWithBeacon: Boolean,
    val generateStopLostAfterLocationTimeOut: Boolean,
    val stopLostLocationTimeOut: Duration = 30.toDuration(DurationUnit.SECONDS)
)
