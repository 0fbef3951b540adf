package net.belteria.cibo

import net.belteria.common.util.Permissions

/**
 * Re-evaluated on each call, so permission changes show on the next read.
 */
internal fun ControllerImpl.reducedAccuracyLocations(): Boolean = Permissions.hasReducedAccuracyInformation(context)
