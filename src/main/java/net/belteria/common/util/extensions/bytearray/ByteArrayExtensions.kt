package net.belteria.common.util.extensions.bytearray

private const val digitsUppercase = "0123456789ABCDEF"
private const val digitsLowercase = "0123456789abcdef"

fun UByteArray.toHexStr(uppercase: Boolean = true): String {
    val s = if (uppercase) digitsUppercase else digitsLowercase
    val cs = CharArray(size * 2)
    var i = 0
    for (b in this) {
        // A UByte converts to 0..255, so shifting alone gives the high nibble, e.g. 0xAB gives
        // "AB".
        cs[i++] = s[b.toInt().shr(4)]
        cs[i++] = s[b.toInt().and(0x0F)]
    }
    return cs.concatToString()
}

/**
 * @param uppercase If true hex string uses upper case characters.
 */
fun ByteArray.toHexString(
    uppercase: Boolean = true
): String {
    val s = if (uppercase) digitsUppercase else digitsLowercase
    val builder = StringBuilder(size * 2)
    for (b in this) {
        // The mask stops sign extension: byte -1 becomes 0xFF and prints "FF", not a negative
        // index.
        builder.append(s[(b.toInt() and 0xff) shr 4])
        builder.append(s[b.toInt() and 0xf])
    }
    return builder.toString()
}

/**
 * Reads an [Int] from this byte array given [idx] as an 4 byte unsigned little-endian integer offset.
 */
fun ByteArray.readIntLE(
    idx: Int
): Int {
    // Reads bytes idx..idx+3, least significant first, e.g. 01 00 00 00 gives 1. A top byte of
    // 0x80 or more gives a negative Int.
    return (this[idx].toInt() and 255) or
            (this[idx + 1].toInt() and 255).shl(8) or
            (this[idx + 2].toInt() and 255).shl(16) or
            (this[idx + 3].toInt() and 255).shl(24)
}

/**
 * Reads a [Short] from this byte array given [idx] as an 2 byte unsigned little-endian short offset.
 */
fun ByteArray.readShortLE(idx: Int): Short {
    // E.g. bytes 34 12 give 0x1234; values above 0x7FFF wrap to negative Shorts.
    return ((this[idx].toInt() and 255) or
            (this[idx + 1].toInt() and 255).shl(8)).toShort()
}
