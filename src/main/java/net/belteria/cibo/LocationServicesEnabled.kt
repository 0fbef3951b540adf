package net.belteria.cibo

import net.belteria.common.util.Permissions

/**
 * Read on every access from the controller's context, never cached.
 */
private val ControllerImpl.locationServicesEnabled
    get() = Permissions.isLocationServiceEnabled(context)
