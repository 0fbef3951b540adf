/*
 * Declares access to readable resources and to the documents and temp folders. A factory wraps an
 * Android context in ResourcesManagerImpl, and a module-wide logger is named ResourcesManager.
 */
package net.belteria.common.io

import android.content.Context
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

interface ResourcesManager {
    fun readFile(path: String): ByteArray?
    fun readFileSlice(path: String, range: IntRange): ByteArray?
    fun readFileString(path: String): String?
    fun fileExists(path: String): Boolean
    fun ls(path: String): List<String>
    fun documentsFolder(): String
    fun tempFolder(): String
    fun createFileInDocumentsFolder(name: String): File
    fun createTempFile(prefix: String, suffix: String): File
}

internal val logger: Logger = Logging.logger("ResourcesManager")

fun ResourcesManager(ctx: Context): ResourcesManager {
    return ResourcesManagerImpl(ctx)
}

/**
 * "/a/b" splits into 3 parts, giving a count of 2.
 */
internal fun String.countSubstring(sub: String): Int {
    // Counts non-overlapping occurrences of sub. An empty receiver still splits into one part,
    // giving 0.
    return (this.split(sub).size - 1)
}
