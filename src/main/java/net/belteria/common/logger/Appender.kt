/*
 * Defines the five-level sink that log messages are written to. ConsoleOutputAppender maps each
 * level onto the matching Android Log priority under one tag, and the factory functions return
 * that shared object or a FileAppender for a file.
 */
package net.belteria.common.logger

import android.util.Log
import net.belteria.common.io.File

interface Appender {
    fun trace(message: Any?)
    fun debug(message: Any?)
    fun info(message: Any?)
    fun warn(message: Any?)
    fun error(message: Any?)
}

/**
 * Writes the formatted messages to the Android log.
 */
internal object ConsoleOutputAppender : Appender {
    private const val TAG = "belteria"

    override fun trace(message: Any?) {
        // The template turns a null message into the text null.
        Log.v(TAG, "$message")
    }

    override fun debug(message: Any?) {
        Log.d(TAG, "$message")
    }

    override fun info(message: Any?) {
        Log.i(TAG, "$message")
    }

    override fun warn(message: Any?) {
        Log.w(TAG, "$message")
    }

    override fun error(message: Any?) {
        Log.e(TAG, "$message")
    }
}

fun consoleOutputAppender(): Appender {
    return ConsoleOutputAppender
}

fun fileAppender(file: File): Appender {
    return FileAppender(file)
}
