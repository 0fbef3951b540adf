package net.belteria.tracking.providers.vehicleInfo.ivanto

import net.belteria.tracking.util.BinaryReader

/**
 * Reads the payload of one protocol version; the reader stands after the identifier and version.
 */
internal interface IParserImpl {
    fun parseLine(reader: BinaryReader): Line?
}

/**
 * Used for unknown protocol versions: nothing is read.
 */
internal object NullParser : IParserImpl {
    override fun parseLine(reader: BinaryReader): Line? = null
}
