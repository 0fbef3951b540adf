/*
 * Mutable logging setup: minimum level, registered appenders and formatter.
 */
package net.belteria.common.logger

interface LoggingConfiguration {
    var logLevel: LoggingLevel
    val appenders: Set<Appender>
    fun addAppender(appender: Appender)
    fun removeAppender(appender: Appender)
    var formatter: Formatter
}
