/*
 * Feeds byte arrays to Parser.parseLine and checks the resulting line against small in-memory
 * files. The files supply the name, direction and EFA id through lookups keyed by values in the
 * advertisement. Protocol 8 looks things up in the destinations and mapping CSV files, and
 * protocol 16 in the JSON file. A wrong magic, an unknown line or an unknown version gives null.
 */
package net.belteria.tracking.providers.vehicleInfo.ivanto

import net.belteria.gisprovider.generic.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParserTest {

    /**
     * Destination id 3 of line E23 maps to "Hauptbahnhof", and that line and direction map to the
     * EFA id parts "mvv", "92E23" and "H".
     */
    private val files = mapOf(
        "ivanto_0008_07_destinations.csv" to "id;line;text\n3;E23;Hauptbahnhof\n4;E23;Messestadt Ost\n",
        // The mapping row is written with capitals, the lookup is case insensitive.
        "ivanto_0008_000A_mapping.csv" to "E23;Hauptbahnhof;mvv;92E23;H\n",
        "ivanto_0010_07_data.json" to
            """{"lineNumbers":{"42":"U3"},"lineIds":{"42":"mvv:01U03::H"},"directions":{"7":"Fürstenried West"}}""",
    )

    /**
     * Any file name not in the map is served as an empty string, not null.
     */
    private val parser = Parser(FileProvider { files[it] ?: "" })

    /**
     * toByte() keeps the low 8 bits, so values from 0x80 to 0xFF become negative bytes. For
     * example, 0xAA becomes -86.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun protocol8AdvertisementGivesLineDirectionAndEfaId() {
        // magic 0x787D, version 8, stop type 5, customer 7, line 4123 ("E23"), direction 3, raw bytes
        val line = parser.parseLine(bytes(0x7D, 0x78, 0x08, 0x00, 0x05, 0x07, 0x1B, 0x10, 0x03, 0x00, 0xAA, 0xBB))!!

        assertEquals("E23", line.name)
        assertEquals("Hauptbahnhof", line.direction)
        // The mapping row's fields are joined as "mvv" + ":" + "92E23" + "::" + "H".
        assertEquals("mvv:92E23::H", line.efaId)
        // services carries the stop-type byte.
        assertEquals(5.toByte(), line.services)
        // The bytes after the fixed header are kept unparsed.
        assertArrayEquals(bytes(0xAA, 0xBB), line.bytes)
    }

    @Test
    fun protocol16AdvertisementGivesLineDirectionAndVehicle() {
        // magic, version 16, flags 1, customer 7, line 42, destination 7, stop 100, vehicle 1234, raw byte
        val line = parser.parseLine(
            bytes(0x7D, 0x78, 0x10, 0x00, 0x01, 0x07, 42, 0, 7, 0, 100, 0, 0xD2, 0x04, 0xCC)
        )!!

        // The line id 42 is looked up in lineNumbers, lineIds and directions by its decimal text
        // "42". Destination 7 keys into directions.
        assertEquals("U3", line.name)
        assertEquals("Fürstenried West", line.direction)
        assertEquals("mvv:01U03::H", line.efaId)
        // The vehicle number is returned as text, not as a number.
        assertEquals("1234", line.vehicleId)
        assertEquals(1.toByte(), line.services)
        assertArrayEquals(bytes(0xCC), line.bytes)
    }

    @Test
    fun wrongMagicUnknownLineOrVersionGiveNoLine() {
        // Differs from the protocol-8 case above only in its first byte.
        assertNull(parser.parseLine(bytes(0x7E, 0x78, 0x08, 0x00, 0x05, 0x07, 0x1B, 0x10, 0x03, 0x00)))
        // line code 1000 is in no rule
        assertNull(parser.parseLine(bytes(0x7D, 0x78, 0x08, 0x00, 0x05, 0x07, 0xE8, 0x03, 0x03, 0x00)))
        // The same header with version 9.
        assertNull(parser.parseLine(bytes(0x7D, 0x78, 0x09, 0x00, 0x05, 0x07, 0x1B, 0x10, 0x03, 0x00)))
    }
}
