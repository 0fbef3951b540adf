/*
 * Turns a binary line record into a Line by decoding the numeric line code through a fixed table
 * of range rules and looking up the direction text in a per-customer destinations CSV. parseLine
 * reads four fields, resolves the name with getLineName, loads the customer's sorted destinations
 * through the loadData cache, then binary-searches them by direction id and line name. If any of
 * these steps fails, it logs the remaining bytes and returns null. The optional EFALineMapper is
 * only consulted once both the name and the direction are known.
 */
package net.belteria.tracking.providers.vehicleInfo.ivanto

import kotlin.math.pow
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.gisprovider.generic.FileProvider
import net.belteria.tracking.util.BinaryReader

internal class ParserV0008(private val fileProvider: FileProvider, val efaLineMapper: EFALineMapper?) : IParserImpl {

    private val logger: Logger = Logging.logger("Ivanto.ParserV0008")

    /**
     * The field order is fixed: a stop type byte, a customer id byte, then the line code and the
     * direction id as little-endian shorts.
     */
    override fun parseLine(reader: BinaryReader): Line? {
        val stopType = reader.getByte()
        val customerId = reader.getByte()
        val line = reader.shortLE
        val direction = reader.shortLE

        val lineName = getLineName(line) ?: run {
            logger.error { "Could not find line name. Bytes: ${reader.getBytes().toHexString()}" }
            return null
        }

        // The customer byte is padded to two characters to form the file key, so 7 gives "07".
        val data = loadData(customerId.toString().padStart(2, '0')) ?: run {
            logger.error { "Could not find data for line with name '$lineName'. Bytes: ${reader.getBytes().toHexString()}" }
            return null
        }
        val directionName = data.destinations.searchForLine(direction, lineName)?.text ?: run {
            logger.error { "Could not find direction for line with name '$lineName'. Bytes: ${reader.getBytes().toHexString()}" }
            return null
        }

        return Line(lineName, directionName, null, null, null, stopType, efaLineMapper?.getEFALine(lineName, directionName), reader.getBytes())
    }

    // Caches destination data per customer ID
    private val dataMap = mutableMapOf<String, Data>()

    /**
     * A failed load returns null and is not stored, so a missing or malformed file is read again
     * on every call for that customer.
     */
    private fun loadData(customerID: String): Data? = dataMap[customerID] ?: Data.create(customerID, fileProvider)?.also {
        dataMap[customerID] = it
    }

    // Binary search over the destinations, which are sorted by id and then by line name.
    private fun List<Destination>.searchForLine(id: Short, lineName: String): Destination? {
        val index = binarySearch {
            // In Kotlin, Short minus Short gives an Int, so the difference cannot wrap. The
            // id-then-name order matches the first two keys of the sort comparator, which the
            // binary search relies on. If several entries share an id and name, any one of them
            // may be returned.
            val diff = it.id - id
            if (diff == 0) it.lineName.compareTo(lineName) else diff
        }
        if (index < 0) {
            return null
        }
        return get(index)
    }

    private class Data(val destinations: List<Destination>) {

        companion object {
            /**
             * Creates a [Data] instance using the corresponding [customerID] CSV file.
             */
            fun create(customerID: String, fileProvider: FileProvider): Data? {
                // Any exception is turned into null, whether it comes from reading the file or
                // from a non-numeric id in toShort.
                return runCatching {
                    // Read destination records.
                    Data(
                        Destination.withContent(fileProvider.readFile("ivanto_0008_${customerID}_destinations.csv"))
                    )
                }.getOrNull()
            }
        }
    }

    private val rules = listOf(
        Rule(2300..2399, "D"),
        Rule(2400..2499, "R"),
        Rule(2500..2599, "C"),
        Rule(2600..2699, "R"),
        Rule(2700..2799, "N"),
        Rule(2800..2899, "I"),
        Rule(2900..2909, "school_bus"),
        Rule(2910..2919, "E"),
        Rule(2920..2929, "S"),
        Rule(2930..2939, "F"),
        XCharactersRule(4100..4199, "E", 2),
        XCharactersRule(4200..4299, "S", 2),
        XCharactersRule(4300..4399, "D", 2),
        XCharactersRule(4400..4499, "R", 2),
        XCharactersRule(4500..4599, "C", 2),
        XCharactersRule(4600..4699, "T", 2),
        XCharactersRule(4700..4799, "N", 2),
        XCharactersRule(4800..4899, "F", 2),
        XCharactersRule(4900..4999, "", 2),
        XCharactersRule(6100..6199, "E", 1),
        XCharactersRule(6200..6299, "S", 1),
        XCharactersRule(6300..6399, "D", 1),
        XCharactersRule(6400..6499, "R", 1),
        XCharactersRule(6500..6599, "C", 1),
        XCharactersRule(6600..6699, "T", 1),
        XCharactersRule(6700..6799, "N", 1),
        XCharactersRule(6800..6899, "F", 1),
        XCharactersRule(6900..6999, "", 1))

    /**
     * Rules are tried in list order and the first range that contains the code wins. The ranges do
     * not overlap, and codes outside all of them return null. For example, 4123 matches the
     * 4100..4199 rule with two characters, giving modulus 100 and the name "E23". A code of 2350
     * hits a plain Rule and yields "2350".
     */
    internal fun getLineName(code: Short): String? {
        return rules.firstOrNull { it.matches(code) }?.getLineName(code)
    }

    private data class Destination(val id: Short, val lineName: String, val text: String) {

        companion object {
            val comparator = compareBy(Destination::id, Destination::lineName, Destination::text)

            /**
             * Maps destination data form a "{CustomerId}_destinations.csv" file into [Destination]s.
             *
             * Each [Destination] object holds the following information:
             *  1. The vehicle-specific ID of the destination.
             *  2. The line name.
             *  3. The destination (direction) text
             *
             */
            fun withContent(content: String): List<Destination> {
                // The first line is treated as a header. Rows with fewer than three
                // semicolon-separated columns are skipped and extra columns are ignored. Sorting
                // the result is what lets searchForLine binary-search it.
                return content.lineSequence()
                    .drop(1) // Remove header row.
                    .mapNotNull {
                        val columns = it.split(';')
                        if (columns.size < 3)
                            null
                        else
                            Destination(columns[0].toShort(), columns[1], columns[2])
                    }
                    .sortedWith(comparator)
                    .toList()
            }
        }
    }

    private open class Rule(val range: IntRange, val symbol: String) {

        fun matches(code: Short): Boolean = code in range

        fun getLineName(code: Short): String = getLineNameInternal(code)

        /**
         * The base rule ignores its symbol and uses the code's decimal digits as the name.
         */
        protected open fun getLineNameInternal(code: Short): String = code.toString()
    }

    // Returns the [symbol] followed by the code modulo 10^[numChars].
    private class XCharactersRule(range: IntRange, symbol: String, numChars: Int) : Rule(range, symbol) {

        /**
         * For numChars 2 this is 100, which keeps the last two digits.
         */
        private val modulus = 10.0.pow(numChars).toInt()

        override fun getLineNameInternal(code: Short): String {
            return "$symbol${code % modulus}"
        }
    }
}
