package net.belteria.tracking.providers.vehicleInfo.ivanto

import net.belteria.tracking.util.BinaryReader

/**
 * Protocol 149 (0x95). Nothing in the code gives its layout, so it is read in the layout of the
 * nearest version, protocol 16: flags, customer ID, then line, destination, stop and vehicle as
 * unsigned shorts, then raw bytes. It has no lookup files, so the codes stand as the texts.
 */
internal class ParserV0095 : IParserImpl {

    override fun parseLine(reader: BinaryReader): Line? {
        val flags = reader.getByte()
        reader.getByte() // customer ID
        val line = reader.getUShort()
        val destination = reader.getUShort()
        val stop = reader.getUShort()
        val vehicle = reader.getUShort()

        return Line(
            name = line.toString(),
            direction = destination.toString(),
            nextStop = stop.toString(),
            vehicleId = vehicle.toString(),
            services = flags,
            bytes = reader.getBytes()
        )
    }
}
