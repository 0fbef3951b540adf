/*
 * Turns a level, logger name, optional tag, lazy message and optional throwable into one line: the
 * current time via ISO8601Formatter, the level name, the bracketed logger name, the tag, the
 * message text and the throwable's cause chain. The four overloads repeat the same steps and
 * differ only in whether a tag and a throwable are included.
 */
package net.belteria.common.logger

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter

object DefaultMessageFormatter : Formatter {

    override fun formatMessage(level: LoggingLevel,
                               loggerName: String,
                               msg: () -> Any?): Any {
        val dateTime = ISO8601Formatter.format(DateTime())
        val level = level.name

        // The lambda runs here once per call; an Exception it throws becomes part of the line
        // instead of escaping to the logger, but an Error is not caught.
        val message = try {
            "${msg()}"
        } catch (e: Exception) {
            "Log message invocation failed: $e"
        }

        // For INFO from logger "Net" with message "hi", this yields the timestamp followed by "
        // INFO: [Net] hi".
        return "$dateTime $level: [$loggerName] $message"
    }

    override fun formatMessage(level: LoggingLevel,
                               loggerName: String,
                               msg: () -> Any?,
                               t: Throwable?): Any {
        val dateTime = ISO8601Formatter.format(DateTime())
        val level = level.name

        val message = try {
            "${msg()}"
        } catch (e: Exception) {
            "Log message invocation failed: $e"
        }

        return "$dateTime $level: [$loggerName] $message${throwableToString(t)}"
    }

    override fun formatMessage(level: LoggingLevel,
                               loggerName: String,
                               tag: String?,
                               msg: () -> Any?): Any {
        val dateTime = ISO8601Formatter.format(DateTime())
        val level = level.name

        val message = try {
            "${msg()}"
        } catch (e: Exception) {
            "Log message invocation failed: $e"
        }

        // A null tag is rendered as the text "null" by the string template.
        return "$dateTime $level: [$loggerName] $tag $message"
    }

    override fun formatMessage(level: LoggingLevel,
                               loggerName: String,
                               tag: String?,
                               msg: () -> Any?,
                               t: Throwable?): Any {
        val dateTime = ISO8601Formatter.format(DateTime())
        val level = level.name

        val message = try {
            "${msg()}"
        } catch (e: Exception) {
            "Log message invocation failed: $e"
        }

        return "$dateTime $level: [$loggerName] $tag $message${throwableToString(t)}"
    }

    // Walks the cause chain, stopping at a throwable that is its own cause
    private fun throwableToString(t: Throwable?): String {
        var causes = ""
        var currentT: Throwable? = t
        while (currentT != null && currentT.cause != currentT) {
            // Each throwable adds its own toString, so an exception with one cause contributes two
            // ", Caused by:" parts, and a null t leaves the result empty.
            causes += ", Caused by: '$currentT'"
            currentT = currentT.cause
        }
        return causes
    }
}
