/*
 * Decodes a fixed-layout binary vehicle record and turns it into a Line using per-customer lookup
 * tables. parseLine reads the record into an Info, picks a DataSource by the two-character
 * customer code, and lets that source translate the numeric line, destination and stop IDs into
 * text. Data sources are created on first use and cached in dataSources. Each one reads and
 * decodes its JSON table file once, in its constructor. An unknown customer, an unreadable table
 * or a failed line or direction lookup yields null after an error log.
 */
package net.belteria.tracking.providers.vehicleInfo.ivanto

import kotlinx.serialization.Serializable
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.gisprovider.generic.FileProvider
import net.belteria.tracking.util.BinaryReader

internal class ParserV0010(val fileProvider: FileProvider) : IParserImpl {
    private data class Info(
        val haltewunsch: Byte,
        val customerID: String,
        val lineNumberID: Int,
        val destinationId: Int,
        val stopID: Int,
        val vehicleID: Int,
    ) {
        /**
         * bytes is declared in the class body, so it is not part of the generated equals, hashCode
         * or copy. readInfo sets it right after construction. toString reads it, so an Info whose
         * bytes was never set throws on toString, and every error log here calls toString.
         */
        lateinit var bytes: ByteArray

        override fun toString() = "Info(haltewunsch=$haltewunsch, customerID='$customerID', lineNumberID=$lineNumberID," +
                " destinationId=$destinationId, stopID=$stopID, vehicleID=$vehicleID, bytes=${
                    bytes.toHexString()
                })"
    }

    /**
     * Fields are read strictly in sequence from the reader's current position, so reordering these
     * calls changes which value lands in which field.
     */
    private fun readInfo(reader: BinaryReader): Info {
        val haltewunsch: Byte = reader.getByte()

        // The signed byte is printed in decimal and padded to two characters. 5 becomes "05" and 7
        // becomes "07", the only codes loadDataSource accepts. 123 stays "123", and a negative
        // byte such as -3 gives "-3".
        val customerID: String = reader.getByte()
            .toString().padStart(2, '0')

        val lineNumberID: Int = reader.getUShort()
        val destinationId: Int = reader.getUShort()
        val stopID: Int = reader.getUShort()
        val vehicleID: Int = reader.getUShort()

        return Info(haltewunsch, customerID, lineNumberID, destinationId, stopID, vehicleID)
            .apply {
                // Whatever the reader yields after the fixed fields is attached here and passed
                // through unchanged into Line.bytes.
                this.bytes = reader.getBytes()
            }
    }

    override fun parseLine(reader: BinaryReader): Line? {
        val info = readInfo(reader)
        // The return inside run leaves parseLine itself, so no lookup is attempted for an unknown
        // customer.
        val dataSource = loadDataSource(info.customerID) ?: run {
            logger.error { "No dataSource for customerId specified! $info" }
            return null
        }

        return dataSource.loadLineFromInfo(info)
    }

    private val dataSources = mutableMapOf<String, DataSource>()
    /**
     * Returns the cached source if one exists. Otherwise it builds a source only for "05" or "07"
     * and caches it. Other codes return null without caching, so each later record with them
     * repeats the check. If the constructor throws while decoding JSON, also never runs and
     * nothing is cached.
     */
    private fun loadDataSource(customerId: String): DataSource? {
        if (dataSources.containsKey(customerId))
            return dataSources[customerId]

        if (customerId == "05") {
            return DataSourceRuhrbahn(fileProvider).also {
                dataSources[customerId] = it
            }
        }
        if (customerId == "07") {
            return DataSourceVAG(fileProvider).also {
                dataSources[customerId] = it
            }
        }

        return null
    }

    private val logger = Logging.logger("Ivanto.ParserV0010")

    private interface DataSource {
        fun loadLineFromInfo(info: Info): Line?
    }

    private class DataSourceRuhrbahn(fileProvider: FileProvider) : DataSource {
        private val logger: Logger = Logging.logger("Ivanto.ParserV0010.05")

        @Serializable
        data class Data(
            val directions: List<Direction>,
            val lines: List<Line>,
            val destinations: List<Destination>,
        ) {
            @Serializable
            data class Direction(
                val teilnetz: String,
                val betriebszweig: Int,
                val linie: String,
                val richtung: String,
                val strLiVar: String,
                val zielNr: Int,
                val text: String,
                val zusatz: String,
            ) {
                /**
                 * Example: teilnetz "x", betriebszweig 3, linie "U1", richtung "H" gives
                 * "x:3U1::H". With the richtung blanked by findDirection, it gives "x:3U1::".
                 */
                fun toEFAID() = "$teilnetz:$betriebszweig$linie::$richtung"
            }

            @Serializable
            data class Line(
                val linienNr: Int,
                val text: String,
                val efaBetriebszweig: Int,
                val efaLinie: String,
            )

            @Serializable
            data class Destination(
                val hstNr: Int,
                val text: String,
                val efaHstNr: Int,
                val ort: String,
            )

            fun findLine(linienNr: Int) = lines.firstOrNull { it.linienNr == linienNr }

            fun findDirection(zielNr: Int, line: Line): Direction? {
                // A direction matches only if all three fields agree, so the same zielNr under
                // another line is ignored.
                val possibles: List<Direction> = directions.filter {
                    it.zielNr == zielNr
                            && it.betriebszweig == line.efaBetriebszweig
                            && it.linie == line.efaLinie
                }

                if (possibles.isEmpty())
                    return null

                if (possibles.size == 1)
                    return possibles[0]

                // several matches: if their richtung differs, the richtung is left empty
                val first = possibles[0]
                if (possibles.any { it.richtung != first.richtung })
                    return first.copy(richtung = "")

                return first
            }

            // Returns the first entry with that hstNr. Duplicates after it are never returned.
            fun findStop(hstNr: Int): Destination? {
                return destinations.firstOrNull { it.hstNr == hstNr }
            }
        }

        /**
         * Null when the file content is empty; then every loadLineFromInfo call returns null
         * without further logging.
         */
        private val data = run {
            val file = "ivanto_0010_05_data.json"
            val content = fileProvider.readFile(file)
            if (content.isEmpty()) {
                logger.error { "Could not read file '$file'" }
                return@run null
            }

            return@run jsonNonstrict.decodeFromString(Data.serializer(), content)
        }

        override fun loadLineFromInfo(info: Info): Line? {
            val data = data ?: return null

            // Line IDs are matched against linienNr, and destination IDs against zielNr within
            // that line's efaBetriebszweig and efaLinie.
            val lineData = data.findLine(info.lineNumberID)
            if (lineData == null) {
                logger.error { "Could not find Line for $info." }
                return null
            }

            val direction = data.findDirection(info.destinationId, lineData)
            if (direction == null) {
                logger.error { "Could not find direction for $info" }
                return null
            }

            // A missing stop is allowed and only leaves nextStop null. A missing line or
            // direction rejects the whole record.
            val dest = data.findStop(info.stopID)

            return Line(
                name = lineData.text,
                direction = direction.text,
                nextStop = dest?.text,
                vehicleId = info.vehicleID.toString(),
                services = info.haltewunsch,
                efaId = direction.toEFAID(),
                bytes = info.bytes,
            )
        }
    }

    private class DataSourceVAG(fileProvider: FileProvider) : DataSource {
        private val logger: Logger = Logging.logger("Ivanto.ParserV0010.07")

        @Serializable
        data class Data(
            val lineNumbers: Map<String, String>,
            val lineIds: Map<String, String>,
            val directions: Map<String, String>,
        )

        /**
         * Read once per instance. Since instances are cached by loadDataSource, the file is read
         * at most once per parser unless decoding fails.
         */
        private val data: Data? = run {
            val file = "ivanto_0010_07_data.json"
            val content = fileProvider.readFile(file)
            if (content.isEmpty()) {
                logger.error { "Could not read file '$file'" }
                return@run null
            }

            return@run jsonNonstrict.decodeFromString(Data.serializer(), content)
        }

        override fun loadLineFromInfo(info: Info): Line? {
            val data = data ?: return null

            // The tables are keyed by the decimal text of the ID, so lineNumberID 42 looks up key
            // "42". lineNumbers and lineIds share that key, and directions uses destinationId.
            // stopID is never consulted.
            val lineNumber = data.lineNumbers[info.lineNumberID.toString()]
            if (lineNumber == null) {
                logger.error { "Could not find Line for $info." }
                return null
            }

            val direction = data.directions[info.destinationId.toString()]
            if (direction == null) {
                logger.error { "Could not find direction for $info" }
                return null
            }

            // A missing lineId is tolerated and passed on as a null efaId.
            val lineId = data.lineIds[info.lineNumberID.toString()]

            // nextStop is always null here because this table has no stop data.
            return Line(
                name = lineNumber,
                direction = direction,
                nextStop = null,
                vehicleId = info.vehicleID.toString(),
                services = info.haltewunsch,
                efaId = lineId,
                bytes = info.bytes,
            )
        }
    }
}
