package net.belteria.tracking.providers.vehicleInfo.ivanto

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.tracking.util.BinaryReader

/**
 * Protocol 10 shares the mapping file with protocol 8, so its payload is read in protocol 8's
 * layout: stop type, customer ID, line code and direction code, then raw bytes. The line name comes
 * from protocol 8's rules. There is no destinations file for it, so the direction code stands as
 * the direction.
 */
internal class ParserV000A(private val efaLineMapper: EFALineMapper?) : IParserImpl {

    private val logger: Logger = Logging.logger("Ivanto.ParserV000A")

    private val lineNameParser = ParserV0008({ "" }, null)

    override fun parseLine(reader: BinaryReader): Line? {
        val stopType = reader.getByte()
        reader.getByte() // customer ID
        val line = reader.shortLE
        val direction = reader.shortLE.toString()

        val lineName = lineNameParser.getLineName(line) ?: run {
            logger.error { "Could not find line name. Bytes: ${reader.getBytes().toHexString()}" }
            return null
        }

        return Line(
            name = lineName,
            direction = direction,
            services = stopType,
            efaId = efaLineMapper?.getEFALine(lineName, direction),
            bytes = reader.getBytes()
        )
    }
}
