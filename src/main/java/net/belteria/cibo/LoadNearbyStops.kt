package net.belteria.cibo

import net.belteria.cibo.util.ErrorException
import net.belteria.cibo.util.getNearbyStops

/**
 * The stops near the user; on failure the error goes to [error] and the list is empty.
 */
internal suspend fun getNearbyStops(controller: ControllerImpl, error: (Error) -> Unit): List<Stop> = with(controller) {
    // Only ErrorException is caught; other exceptions reach the caller.
    try {
        getNearbyStops(trackingController, config, context)
    } catch (errorExc: ErrorException) {
        logger.error("GetNearbyStops", errorExc) { "Error" }
        error(errorExc.error)
        emptyList()
    }
}
