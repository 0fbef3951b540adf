/*
 * Holds the process-wide logging settings (minimum level, appender set and formatter), each in an
 * AtomicReference so reads and replacements are atomic across threads. LoggingConfiguration()
 * returns this one object, so every caller shares the same state.
 */
package net.belteria.common.logger

import java.util.concurrent.atomic.AtomicReference

internal object Configuration : LoggingConfiguration {
    private val atomicLogLevel = AtomicReference(LoggingLevel.INFO)
    private val atomicAppenders = AtomicReference<Set<Appender>>(setOf())
    private val atomicFormatter = AtomicReference<Formatter>(DefaultMessageFormatter)

    override var logLevel: LoggingLevel
        get() = atomicLogLevel.get()
        set(level) = atomicLogLevel.set(level)

    override val appenders: Set<Appender>
        get() = atomicAppenders.get()

    override fun addAppender(appender: Appender) {
        // updateAndGet builds a new set, so concurrent adds are not lost, and adding an appender
        // equal to one already present leaves the set unchanged.
        atomicAppenders.updateAndGet { it + appender }
    }

    override fun removeAppender(appender: Appender) {
        atomicAppenders.updateAndGet { it - appender }
    }

    override var formatter: Formatter
        get() = atomicFormatter.get()
        set(formatter) = atomicFormatter.set(formatter)
}

fun LoggingConfiguration(): LoggingConfiguration {
    return Configuration
}
