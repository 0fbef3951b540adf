/*
 * Writes each formatted message as one appended line, inside the file's useLocked block; all five
 * levels write the same way, because level filtering happens before an appender is called.
 * Equality and hash use only the path captured at construction, so a configuration set holds at
 * most one appender per path.
 */
package net.belteria.common.logger

import java.util.concurrent.atomic.AtomicReference

import net.belteria.common.io.File
import net.belteria.common.io.FileManager

internal class FileAppender(file: File) : Appender {
    private val atomicFile = AtomicReference(file)
    private val path = file.path()

    init {
        if (!file.exists()) {
            // Only parent directories are made here; the file itself is not created.
            FileManager().mkdirs(file.path().substringBeforeLast('/'))
        }
    }

    override fun trace(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun debug(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun info(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun warn(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun error(message: Any?) {
        atomicFile.get().useLocked {
            it.appendLine("$message")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FileAppender

        return path == other.path
    }

    override fun hashCode(): Int = path.hashCode()
}
