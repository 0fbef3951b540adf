package net.belteria.cibo

import net.belteria.cibo.configuration.Configuration
import net.belteria.common.util.Context
import net.belteria.common.util.jsonNonstrict

/**
 * The current trip, kept in the user preferences so that a restarted app can resume it, and the
 * flags of the running check-in and check-out requests, kept in memory.
 */
internal class Storage(config: Configuration, private val context: Context) {

    private val currentTripKey = "net.belteria.cibo.${config.organization}.currentTrip"

    var isCheckInRunning: Boolean = false

    var isCheckOutRunning: Boolean = false

    var currentTrip: CurrentTrip?
        get() = context.userPreferences.getString(currentTripKey, null)?.let {
            runCatching { jsonNonstrict.decodeFromString(CurrentTrip.serializer(), it) }.getOrNull()
        }
        set(value) {
            if (value == null) {
                context.userPreferences.remove(currentTripKey)
            } else {
                context.userPreferences.setString(currentTripKey, jsonNonstrict.encodeToString(CurrentTrip.serializer(), value))
            }
            context.userPreferences.commit()
        }
}
