package net.belteria.cibo

import net.belteria.common.util.Permissions

/**
 * Read on every call from the controller's context, never cached.
 */
internal fun ControllerImpl.locationServicesEnabled() = Permissions.isLocationServiceEnabled(context)
