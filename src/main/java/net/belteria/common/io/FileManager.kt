package net.belteria.common.io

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
