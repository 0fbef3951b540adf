/*
 * Wraps a java.io.File built from the given path and hands each File interface call to the
 * matching java.io.File method or Kotlin file extension. Reads, writes and appends open and close
 * the file on every call, so no stream stays open between calls and close has nothing to release.
 * useLocked is the one way to run several of these calls as a group on one instance.
 */
package net.belteria.common.io

import java.io.FileInputStream

internal class FileImpl(path: String) : File {

    private val file = java.io.File(path)

    override fun path(): String {
        return file.absolutePath
    }

    override fun exists(): Boolean {
        return file.exists()
    }

    override fun isEmpty(): Boolean {
        return file.length() == 0L
    }

    /**
     * deleteRecursively also removes a directory together with its contents, and returns false if
     * any part could not be deleted.
     */
    override fun remove(): Boolean {
        return file.deleteRecursively()
    }

    override fun readText(): String {
        return file.readText()
    }

    override fun read(): ByteArray {
        return file.readBytes()
    }

    override fun readBytesSlice(range: IntRange): ByteArray{
        val inputStream = FileInputStream(file)
        // The buffer's length is the range size: 10..19 gives a 10-byte array filled from offset
        // 10, and any byte the single read does not reach stays zero.
        val byteArray = ByteArray(range.count())
        inputStream.skip(range.first.toLong())
        inputStream.read(byteArray, 0, range.count())
        inputStream.close()

        return byteArray
    }

    override fun create(): Boolean {
        return file.createNewFile()
    }

    override fun mkdir(): Boolean {
        return file.mkdir()
    }

    override fun append(bytes: ByteArray) {
        file.appendBytes(bytes)
    }

    override fun append(text: String) {
        file.appendText(text)
    }

    override fun appendLine(text: String) {
        file.appendText(text + "\n")
    }

    override fun write(text: String) {
        file.writeText(text)
    }

    override fun write(bytes: ByteArray) {
        file.writeBytes(bytes)
    }

    /**
     * The lock is this FileImpl instance, so blocks passed here on the same object run one at a
     * time, but the other methods take no lock.
     */
    @Synchronized
    override fun useLocked(block: (File) -> Unit) {
        block(this)
    }

    override fun close() {}
}
