package net.belteria.cibo.util

import net.belteria.cibo.CurrentTrip
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.DeviceInfo
import net.belteria.common.util.ISO8601Formatter
import net.belteria.gisprovider.DataVersion
import net.belteria.tracking.Bundle
import net.belteria.tracking.BundleBuilder

/**
 * Wraps the tracking packager for the current trip, deciding when a bundle may be produced and
 * filling in the trip-specific fields.
 */
internal class BundlePackager(
    val config: Configuration,
    private val dataVersion: DataVersion,
    private val currentTrip: CurrentTrip,
    private val bundleBuilder: BundleBuilder
) {
    private var paused = false

    private val ticket = currentTrip.ticket
    /**
     * If the ticket's validFrom can't be parsed, the configured current time is used, so the first
     * non-checkout bundle waits ten minutes from construction.
     */
    private val validFrom: DateTime = ISO8601Formatter.parse(ticket.validFrom) ?: config.currentTime()

    /**
     * Defaults to the moment of construction, so it holds nothing back until a later time is
     * assigned.
     */
    var waitUntil: DateTime = DateTime()

    fun resume() {
        paused = false
    }

    fun pause() {
        paused = true
    }

    /**
     * Returns null when no bundle should be sent. A checkout bypasses the pause, waitUntil and the
     * ten-minute gap.
     */
    fun bundleToSend(
        context: Context,
        isCheckOut: Boolean = false
    ): Pair<Bundle, BundleBuilder.LastSentInfo>? {

        // if the stream is paused and the call is not meant for
        // checkout bundle don't produce
        if (paused && !isCheckOut) {
            return null
        }

        val lastSent = bundleBuilder.lastSentInfo
        // delay the creation of a bundle until waitUntil time has passed
        // to allow the library user to delay reporting
        // if waitUntil is not set, proceed
        if (!isCheckOut) {

            // This reads the device clock, while validFrom's fallback and the bundle timestamp
            // come from config.currentTime().
            val now = DateTime()
            // early exit if waitUntil was set but time hasn't passed
            if (now < waitUntil) return null

            // if we're not at a checkout the lastSent or validFrom time must
            // differ more than 10 min from now
            if ((now - (lastSent?.datetime ?: validFrom)) < 10 * 60) {
                return null
            }
        }

        // lastSent is passed through so the packager knows what the previous bundle already
        // covered.
        return net.belteria.tracking.BundlePackager()
            .getPackage(
                tripId = ticket.tripId,
                clientName = config.client,
                organizationName = config.organization,
                events = bundleBuilder.events,
                beacons = bundleBuilder.beacons,
                lastSentInfo = lastSent,
                additionalInfo = getAdditionalInfo(context),
                sentTime = config.currentTime(),
                logs = bundleBuilder.logs,
                // mark the bundle when the check-in carried the easyconnect option
                properties = if ((currentTrip.checkInPayload.commonOptions ?: emptyList())
                        .any { it.key.lowercase() == "easyconnect" }
                ) {
                    mapOf("easyconnect" to "true")
                } else null,
                checkOutInfo = bundleBuilder.checkOutInfo,
                validStopPredicate = {
                    config.areaOfValidity.isAllowed(it) && !config.areaOfValidity.isIgnored(it)
                }
            )
    }

    /**
     * Fills in device details and the check-in stop. checkInTime reuses validFrom, including its
     * fallback.
     */
    private fun getAdditionalInfo(context: Context): Bundle.AdditionalInfo {
        val deviceInformation = DeviceInfo(context)
        val checkInStop = currentTrip.checkInStop
        return Bundle.AdditionalInfo(
            deviceOS = deviceInformation.name,
            deviceVersion = deviceInformation.version,
            deviceName = deviceInformation.deviceName,
            deviceModel = deviceInformation.deviceModel,
            appVersion = deviceInformation.appVersion,
            dataVersion = dataVersion.name,
            appName = deviceInformation.appName,
            libName = "CiBo",
            libVersion = "3.0.3",
            checkInStopId = checkInStop.globalId,
            checkInTime = validFrom,
            checkInWgs84 = checkInStop.wgs84
        )
    }
}
