package net.belteria.tracking

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes a GIS data file into filesDir in the tiled layout, with one folder and one leaf that
 * cover every coordinate and hold the records.
 */
internal fun writeGisFile(context: Context, name: String, records: String) {
    val data = records.toByteArray()
    val buffer = ByteBuffer.allocate(37 + data.size).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put(1).putInt(1)
    for ((begin, length) in listOf(21 to 16, 37 to data.size)) {
        buffer.putShort(-32000).putShort(32000).putShort(-32000).putShort(32000).putInt(begin).putInt(length)
    }
    buffer.put(data)
    File(context.filesDir, name).writeBytes(buffer.array())
}
