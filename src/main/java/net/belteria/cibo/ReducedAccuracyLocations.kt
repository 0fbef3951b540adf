package net.belteria.cibo

import net.belteria.common.util.Permissions

/**
 * Re-evaluated on each access, so permission changes show on the next read.
 */
private val ControllerImpl.reducedAccuracyLocations
    get(): Boolean = Permissions.hasReducedAccuracyInformation(context)
