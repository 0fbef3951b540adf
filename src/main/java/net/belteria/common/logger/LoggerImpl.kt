/*
 * Implements every level method by delegating to one of four logIfEnabled helpers, chosen by
 * whether a tag and a throwable are given. A helper checks the level against the shared
 * configuration, formats the message once with the configured formatter, and hands that value to
 * each registered appender. It does so through a lambda that picks the appender method matching
 * the level. When the level is disabled the helper returns at once, so the msg lambda is never
 * invoked and building the message costs nothing.
 */
package net.belteria.common.logger

class LoggerImpl(private val loggerName: String) : Logger {

    /**
     * The lambda fixes which Appender method receives the message, while the formatter gets the
     * level from the receiver enum, so the two must agree when adding a level.
     */
    override fun trace(msg: () -> Any?) = LoggingLevel.TRACE.logIfEnabled(msg) { appender, message ->
        appender.trace(message)
    }

    /**
     * The Throwable-first overloads put msg last so callers can pass it as a trailing lambda, as
     * in error(e) { "Failed to cleanup logfiles" }.
     */
    override fun trace(t: Throwable?, msg: () -> Any?) = LoggingLevel.TRACE.logIfEnabled(msg, t) { appender, message ->
        appender.trace(message)
    }

    override fun trace(tag: String?, msg: () -> Any?) = LoggingLevel.TRACE.logIfEnabled(tag, msg) { appender, message ->
        appender.trace(message)
    }

    override fun trace(tag: String?, t: Throwable?, msg: () -> Any?) = LoggingLevel.TRACE.logIfEnabled(tag, msg, t) { appender, message ->
        appender.trace(message)
    }

    override fun debug(msg: () -> Any?) = LoggingLevel.DEBUG.logIfEnabled(msg) { appender, message ->
        appender.debug(message)
    }

    override fun debug(t: Throwable?, msg: () -> Any?) = LoggingLevel.DEBUG.logIfEnabled(msg, t) { appender, message ->
        appender.debug(message)
    }

    override fun debug(tag: String?, msg: () -> Any?) = LoggingLevel.DEBUG.logIfEnabled(tag, msg) { appender, message ->
        appender.debug(message)
    }

    override fun debug(tag: String?, t: Throwable?, msg: () -> Any?) = LoggingLevel.DEBUG.logIfEnabled(tag, msg, t) { appender, message ->
        appender.debug(message)
    }

    override fun info(msg: () -> Any?) = LoggingLevel.INFO.logIfEnabled(msg) { appender, message ->
        appender.info(message)
    }

    override fun info(t: Throwable?, msg: () -> Any?) = LoggingLevel.INFO.logIfEnabled(msg, t) { appender, message ->
        appender.info(message)
    }

    override fun info(tag: String?, msg: () -> Any?) = LoggingLevel.INFO.logIfEnabled(tag, msg) { appender, message ->
        appender.info(message)
    }

    override fun info(tag: String?, t: Throwable?, msg: () -> Any?) = LoggingLevel.INFO.logIfEnabled(tag, msg, t) { appender, message ->
        appender.info(message)
    }

    override fun warn(msg: () -> Any?) = LoggingLevel.WARN.logIfEnabled(msg) { appender, message ->
        appender.warn(message)
    }

    override fun warn(t: Throwable?, msg: () -> Any?) = LoggingLevel.WARN.logIfEnabled(msg, t) { appender, message ->
        appender.warn(message)
    }

    override fun warn(tag: String?, msg: () -> Any?) = LoggingLevel.WARN.logIfEnabled(tag, msg) { appender, message ->
        appender.warn(message)
    }

    override fun warn(tag: String?, t: Throwable?, msg: () -> Any?) = LoggingLevel.WARN.logIfEnabled(tag, msg, t) { appender, message ->
        appender.warn(message)
    }

    override fun error(msg: () -> Any?) = LoggingLevel.ERROR.logIfEnabled(msg) { appender, message ->
        appender.error(message)
    }

    override fun error(t: Throwable?, msg: () -> Any?) = LoggingLevel.ERROR.logIfEnabled(msg, t) { appender, message ->
        appender.error(message)
    }

    override fun error(tag: String?, msg: () -> Any?) = LoggingLevel.ERROR.logIfEnabled(tag, msg) { appender, message ->
        appender.error(message)
    }

    override fun error(tag: String?, t: Throwable?, msg: () -> Any?) = LoggingLevel.ERROR.logIfEnabled(tag, msg, t) { appender, message ->
        appender.error(message)
    }

    private fun LoggingLevel.isLoggingEnabled(): Boolean {
        // Compares the declaration positions of the enum constants, so a level passes when it is
        // declared at or after the configured one, which defaults to INFO.
        return this.ordinal >= LoggingConfiguration().logLevel.ordinal
    }

    private fun LoggingLevel.logIfEnabled(msg: () -> Any?, logFunction: (Appender, Any?) -> Unit) {
        if (this.isLoggingEnabled()) {
            // Formatting happens once per call, not once per appender, so every appender receives
            // the same value.
            val formattedMessage = LoggingConfiguration().formatter.formatMessage(this, loggerName, msg)
            // The appender set is replaced rather than changed in place, so this loop iterates a
            // snapshot and additions or removals affect only later calls; an exception thrown by
            // one appender stops delivery to the rest.
            LoggingConfiguration().appenders.forEach { logFunction(it, formattedMessage) }
        }
    }

    private fun LoggingLevel.logIfEnabled(msg: () -> Any?, t: Throwable?, logFunction: (Appender, Any?) -> Unit) {
        if (this.isLoggingEnabled()) {
            // The throwable goes only to the formatter; appenders see just what the formatter
            // returns.
            val formattedMessage = LoggingConfiguration().formatter.formatMessage(this, loggerName, msg, t)
            LoggingConfiguration().appenders.forEach { logFunction(it, formattedMessage) }
        }
    }

    private fun LoggingLevel.logIfEnabled(tag: String?, msg: () -> Any?, logFunction: (Appender, Any?) -> Unit) {
        if (this.isLoggingEnabled()) {
            val formattedMessage = LoggingConfiguration().formatter.formatMessage(this, loggerName, tag, msg)
            LoggingConfiguration().appenders.forEach { logFunction(it, formattedMessage) }
        }
    }

    private fun LoggingLevel.logIfEnabled(tag: String?, msg: () -> Any?, t: Throwable?, logFunction: (Appender, Any?) -> Unit) {
        if (this.isLoggingEnabled()) {
            val formattedMessage = LoggingConfiguration().formatter.formatMessage(this, loggerName, tag, msg, t)
            LoggingConfiguration().appenders.forEach { logFunction(it, formattedMessage) }
        }
    }
}
