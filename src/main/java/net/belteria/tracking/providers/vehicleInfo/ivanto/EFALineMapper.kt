package net.belteria.tracking.providers.vehicleInfo.ivanto

import java.util.Locale

/**
 * This class maps the display of line names and direction names to EFA-Ids.
 * Mapping is performed in case insensitive mode.
 *
 * It is instantiated with a csv file, with the following semicolon-separated fields:
 * Line name : Direction name : Net : LineId : Direction Code (optional)
 *
 * If the direction code is not given, the resulting EFA-ID will have an empty direction code.
 *
 * For each comparison it is necessary to find a line by it's line-name and direction-name.
 * This is done with a binary search.
 */
internal class EFALineMapper(content: String) {
    /**
     * Rows with fewer than four fields, including blank lines, are dropped. A fifth field becomes
     * the direction code, and any further fields are ignored. The list must be sorted with the
     * same comparator that binarySearch uses, or lookups will miss.
     */
    private val mappings = content
        .lineSequence()
        .mapNotNull { line ->
            val splitLine = line.split(';')

            if (splitLine.size >= 4) {
                Mapping(
                    lineName = splitLine[0].lowercase(Locale.ROOT),
                    directionText = splitLine[1].lowercase(Locale.ROOT),
                    net = splitLine[2],
                    lineId = splitLine[3],
                    direction = splitLine.getOrNull(4),
                )
            } else {
                null
            }
        }
        .sortedWith(Mapping.comparator)
        .toList()

    /**
     * Returns null when either argument is null or when no row matches. Both inputs are lowercased
     * with Locale.ROOT, so the result does not depend on the device locale.
     */
    fun getEFALine(lineName: String?, destination: String?): String? =
        if (lineName != null && destination != null) {
            binarySearch(
                lineName = lineName.lowercase(Locale.ROOT),
                directionText = destination.lowercase(Locale.ROOT),
            )?.efaId
        } else {
            null
        }

    private fun binarySearch(lineName: String, directionText: String): Mapping? {
        // The probe only needs the two compared fields, since the comparator ignores net, lineId
        // and direction. If several rows share a line and direction, which one is returned is not
        // defined.
        val result = mappings.binarySearch(
            element = Mapping(
                lineName = lineName,
                directionText = directionText,
                net = "",
                lineId = "",
                direction = "",
            ),
            comparator = Mapping.comparator,
        )

        return if (result < 0) null else mappings[result]
    }

    data class Mapping(
        val lineName: String,
        val directionText: String,
        val net: String,
        val lineId: String,
        val direction: String?,
    ) {
        companion object {
            /**
             * Orders by line name, then by direction text, using plain String ordering.
             */
            val comparator: Comparator<Mapping> = Comparator { o1, o2 ->
                val c = o1.lineName.compareTo(o2.lineName)
                if (c == 0) o1.directionText.compareTo(o2.directionText) else c
            }
        }

        /**
         * For example, net "ddb", lineId "92E01" and direction "H" give "ddb:92E01::H". With no
         * direction the result is "ddb:92E01::".
         */
        val efaId
            get() = if (direction != null) "$net:$lineId::$direction" else "$net:$lineId::"
    }
}
