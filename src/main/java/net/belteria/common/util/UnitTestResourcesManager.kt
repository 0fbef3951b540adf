/*
 * Resources manager for unit tests. It reports the fixed paths "/documents" and "/temp" and
 * creates MemoryFile objects beneath them.
 */
package net.belteria.common.util

import net.belteria.common.io.File
import net.belteria.common.io.ResourcesManager
import kotlin.ranges.IntRange

internal class UnitTestResourcesManager : ResourcesManager {
    override fun readFile(path: String): ByteArray {
        TODO("Not yet implemented")
    }

    override fun readFileSlice(path: String, range: IntRange): ByteArray {
        TODO("Not yet implemented")
    }

    override fun readFileString(path: String): String {
        TODO("Not yet implemented")
    }

    override fun fileExists(path: String): Boolean {
        TODO("Not yet implemented")
    }

    override fun ls(path: String): List<String> {
        TODO("Not yet implemented")
    }

    override fun documentsFolder(): String {
        return "/documents"
    }

    override fun tempFolder(): String {
        return "/temp"
    }

    /**
     * The name "a.gpx" gives a MemoryFile at "/documents/a.gpx".
     */
    override fun createFileInDocumentsFolder(name: String): File {
        return MemoryFile("${documentsFolder()}/$name")
    }

    /**
     * The prefix "log" and suffix "txt" give "/temp/log.txt". No unique part is added, so equal
     * arguments produce equal paths.
     */
    override fun createTempFile(prefix: String, suffix: String): File {
        return MemoryFile("${tempFolder()}/$prefix.$suffix")
    }
}
