/*
 * Wraps checkCheckInPermissions as a private helper returning an error pair or null.
 */
package net.belteria.cibo

import kotlin.Pair

private suspend fun ControllerImpl.checkInPermissionError(): Pair<Error, String>? = checkCheckInPermissions()
