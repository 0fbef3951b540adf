/*
 * Hands out a new LoggerImpl on each call, even for a repeated name.
 */
package net.belteria.common.logger

object Logging {
    fun logger(name: String): Logger {
        return LoggerImpl(name)
    }
}
