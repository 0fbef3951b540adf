/*
 * Checks the header of a beacon advertisement and hands the rest of the bytes to a parser chosen
 * by protocol version. parseLine reads a little-endian identifier and then a version. getParser
 * builds each version's parser once and caches it, giving versions 8 and 10 an EFALineMapper built
 * from a CSV file.
 */
package net.belteria.tracking.providers.vehicleInfo.ivanto

import net.belteria.common.logger.Logging
import net.belteria.gisprovider.generic.FileProvider
import net.belteria.tracking.util.BinaryReader

/**
 * Used to parse advertisement data and return a Line instance.
 * It will return null, if
 * * The advertisement data does not match the expected format
 *
 * Depending on the protocol-version it will choose the corresponding implementation.
 */
internal class Parser(private val fileProvider: FileProvider) {
    /**
     * Filled lazily; an unknown version caches NullParser, so its debug message is logged only
     * once per version.
     */
    private val parsers: MutableMap<Int, IParserImpl> = mutableMapOf()
    private val logger = Logging.logger("Ivanto.Parser")

    fun parseLine(bytes: ByteArray) : Line? {
        // Four bytes cover the two-byte identifier and the two-byte version.
        if (bytes.size < 4) {
            logger.debug { "Insufficient number of bytes" }
            return null
        }

        val reader = BinaryReader(bytes)

        val identifier = reader.shortLE
        if (identifier != 0x787D.toShort()) {
            logger.debug { "Identifier do not match! (${identifier.toInt()} should be ${0x787D})" }
            return null
        }

        // The version short is sign-extended, so values of 0x8000 and above become negative and
        // resolve to NullParser.
        return reader
            .shortLE
            .toInt()
            .let { version -> getParser(version) }
            .parseLine(reader)
    }

    private fun getParser(protocolVersion: Int): IParserImpl =
        parsers.getOrPut(protocolVersion, defaultValue = {
            when (protocolVersion) {
                8 -> ParserV0008(fileProvider, getEfaLineMapper(protocolVersion))
                10 -> ParserV000A(getEfaLineMapper(protocolVersion))
                16 -> ParserV0010(fileProvider)
                149 -> ParserV0095()
                else -> {
                    logger.debug { "Could not find Parser for protocol version $protocolVersion" }
                    NullParser
                }
            }
        })

    private fun getEfaLineMapper(protocolVersion: Int): EFALineMapper? =
        if (protocolVersion == 0x0008 || protocolVersion == 0x000A) {
            fileProvider
                .readFile("ivanto_0008_000A_mapping.csv")
                .let { content -> if (content.isEmpty()) null else EFALineMapper(content) }
        } else {
            null
        }
}
