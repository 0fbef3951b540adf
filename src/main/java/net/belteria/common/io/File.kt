/*
 * File handle that reads whole files, text or byte ranges, creates, appends, writes and removes,
 * and runs a block under a lock through useLocked.
 */
package net.belteria.common.io

interface File {
    fun path(): String
    fun exists(): Boolean
    fun isEmpty(): Boolean
    fun remove(): Boolean
    fun readText(): String
    fun read(): ByteArray
    fun readBytesSlice(range: IntRange): ByteArray
    fun create(): Boolean
    fun mkdir(): Boolean
    fun append(bytes: ByteArray)
    fun append(text: String)
    fun appendLine(text: String)
    fun write(text: String)
    fun write(bytes: ByteArray)
    fun useLocked(block: (File) -> Unit)
    fun close()
}
