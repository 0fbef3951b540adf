package net.belteria.common.io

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
