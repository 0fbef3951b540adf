package net.belteria.tracking.util

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads little-endian values from the front of [bytes]; each read moves past what it read.
 */
internal class BinaryReader(bytes: ByteArray) {
    private val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    val shortLE: Short
        get() = buffer.getShort()

    fun getByte(): Byte = buffer.get()

    fun getUShort(): Int = buffer.getShort().toInt() and 0xFFFF

    /**
     * The bytes not read yet. They stay unread, so this may be called again.
     */
    fun getBytes(): ByteArray = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
}
