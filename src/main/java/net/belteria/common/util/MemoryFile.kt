/*
 * Simulates a File entirely in memory as a growable byte array plus an exists flag that only
 * create() sets. Writes replace the array and appends concatenate onto it. Locking and closing do
 * nothing.
 */
package net.belteria.common.util

import io.ktor.utils.io.core.toByteArray
import net.belteria.common.io.File

internal class MemoryFile(
   val path: String,
) : File {

   /**
    * Only create() sets this flag. remove() clears the content but leaves the flag as it is.
    */
   private var exists = false
   private var content: ByteArray = byteArrayOf()

   override fun path(): String {
      return path
   }

   override fun exists(): Boolean {
      return exists
   }

   override fun isEmpty(): Boolean {
      return content.isEmpty()
   }

   override fun remove(): Boolean {
      content = byteArrayOf()
      return true
   }

   override fun read(): ByteArray {
      // Returns the stored array itself, not a copy, so changes by the caller show up in this
      // file.
      return content
   }

   override fun readBytesSlice(range: IntRange): ByteArray {
      // sliceArray throws if the range reaches outside the current content.
      return content.sliceArray(range)
   }

   override fun readText(): String {
      return content.decodeToString()
   }

   override fun create(): Boolean {
      exists = true
      return true
   }

   override fun append(text: String) {
      content += text.toByteArray()
   }

   override fun append(bytes: ByteArray) {
      content += bytes
   }

   override fun appendLine(text: String) {
      // Appends the text plus a single "\n" byte.
      content += text.toByteArray() + "\n".toByteArray()
   }

   override fun write(text: String) {
      content = text.toByteArray()
   }

   override fun write(bytes: ByteArray) {
      content = bytes
   }

   /**
    * Runs the block straight away on this instance without taking any lock.
    */
   override fun useLocked(block: (File) -> Unit) {
      block(this)
   }

   override fun close() {
      // No Op
   }

   override fun mkdir(): Boolean = true
}
