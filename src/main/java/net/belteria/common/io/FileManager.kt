/*
 * Gives path-string access to the local file system through the FileManager interface, whose only
 * implementation here is the anonymous object FileManager() returns, each method a thin call on
 * java.io.File. Reads on a missing path or on a directory return null instead of throwing, and
 * listings of a path that is no readable directory return an empty list, so callers test for null
 * or empty rather than catch. File(path) returns a FileImpl for the path.
 */
package net.belteria.common.io

import java.io.FileInputStream

interface FileManager {
    fun exists(path: String): Boolean
    fun fileExists(path: String): Boolean
    fun readFile(path: String): ByteArray?
    fun readFileSlice(path: String, range: IntRange): ByteArray?
    fun readFileText(path: String): String?
    fun ls(path: String): List<String>
    fun lsDir(path: String): List<String>
    fun lsFiles(path: String): List<String>
    fun cwd(): String
    fun mkdir(path: String): Boolean
    fun mkdirs(path: String): Boolean
    fun rm(path: String): Boolean
}

fun FileManager(): FileManager {
    return object : FileManager {
        override fun exists(path: String): Boolean {
            val file = java.io.File(path)

            return file.exists()
        }

        override fun fileExists(path: String): Boolean {
            val file = java.io.File(path)
            // Directories count as absent here, unlike in exists.
            return file.exists() && !file.isDirectory
        }

        override fun readFile(path: String): ByteArray? {
            val file = java.io.File(path)
            return if (file.exists() && !file.isDirectory) {
                file.readBytes()
            } else {
                null
            }
        }

        override fun readFileSlice(path: String, range: IntRange): ByteArray? {
            val file = java.io.File(path)
            return if (file.exists() && !file.isDirectory) {
                val inputStream = FileInputStream(file)
                // The buffer is sized to the range, so 10..19 reads 10 bytes starting at offset
                // 10.
                val byteArray = ByteArray(range.count())
                inputStream.skip(range.first.toLong())
                inputStream.read(byteArray, 0, range.count())
                inputStream.close()
                byteArray
            } else {
                null
            }
        }

        override fun readFileText(path: String): String? {
            val file = java.io.File(path)
            return if (file.exists() && !file.isDirectory) {
                file.readText()
            } else {
                null
            }
        }

        override fun ls(path: String): List<String> {
            // listFiles gives null when the path is no directory or cannot be read; the listings
            // return bare names, not full paths.
            val files = java.io.File(path).listFiles() ?: emptyArray()

            return files.map { it.name }
        }

        override fun lsDir(path: String): List<String> {
            val files = java.io.File(path).listFiles() ?: emptyArray()

            return files.filter { it.isDirectory }.map { it.name }
        }

        override fun lsFiles(path: String): List<String> {
            val files = java.io.File(path).listFiles() ?: emptyArray()

            return files.filter { !it.isDirectory }.map { it.name }
        }

        override fun cwd(): String {
            return System.getProperty("user.dir")
        }

        override fun mkdir(path: String): Boolean {
            // Fails when a parent directory is missing, where mkdirs creates the parents too.
            return java.io.File(path).mkdir()
        }

        override fun mkdirs(path: String): Boolean {
            return java.io.File(path).mkdirs()
        }

        override fun rm(path: String): Boolean {
            // Removes a directory with everything below it.
            return java.io.File(path).deleteRecursively()
        }
    }
}

fun File(path: String): File {
    return FileImpl(path)
}
