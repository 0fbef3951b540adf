package net.belteria.cibo

import kotlin.jvm.internal.Ref
import net.belteria.cibo.util.ErrorException
import net.belteria.cibo.util.getNearbyStops

/**
 * Results come back through the refs: stops on success, error on failure; the other ref is left as
 * it was.
 */
private suspend fun ControllerImpl.loadNearbyStops(
    stops: Ref.ObjectRef<List<Stop>?>,
    error: Ref.ObjectRef<Error?>
) {
    // Only ErrorException is caught; other exceptions reach the caller.
    try {
        stops.element =
            getNearbyStops(trackingController, config, context)
    } catch (errorExc: ErrorException) {
        logger.error("GetNearbyStops", errorExc) { "Error" }
        error.element = errorExc.error
    }
}
