@file:JvmName("AppenderKt")

package net.belteria.common.logger

import net.belteria.common.io.File

/**
 * Returns the shared ConsoleOutputAppender object; repeated calls never create new instances.
 */
fun consoleOutputAppender(): Appender {
    return ConsoleOutputAppender
}

/**
 * Each call builds a new appender, but appenders with the same path compare equal.
 */
fun fileAppender(file: File): Appender {
    return FileAppender(file)
}
