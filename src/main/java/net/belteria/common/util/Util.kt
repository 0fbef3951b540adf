package net.belteria.common.util

import kotlin.math.pow

object UUID {
    /**
     * A new random UUID string.
     */
    fun random(): String = java.util.UUID.randomUUID().toString()
}

/**
 * Height in metres above sea level for a pressure in kPa, by the international barometric formula
 * (101.325 kPa at 0 m).
 */
fun internationalHeightFormula(pressure_kPa: Double): Double {
    return 44330.0 * (1.0 - (pressure_kPa / 101.325).pow(1.0 / 5.255))
}

/**
 * Handle for work that should finish even when the app goes to the background.
 */
class BackgroundTask internal constructor(val name: String)

/**
 * Android keeps the process running through the foreground service, so nothing is requested here.
 */
fun requestBackgroundTask(name: String): BackgroundTask = BackgroundTask(name)

fun BackgroundTask.endBackgroundTask() {}
