/*
 * Checks ISO8601Formatter and DateTime on both ways. Writing gives UTC with Z and milliseconds
 * only when there is a fraction. Reading accepts Z, ±hhmm and ±hh:mm offsets, takes a string
 * without a zone as local time, and gives null for a non-date. A @Serializable field of type
 * DateTime goes through jsonNonstrict as such a string, and a bad value makes decoding throw.
 */
package net.belteria.common.util

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

class ISO8601Test {

    /** 2024-05-01T10:15:30Z */
    private val instant = 1714558530.0

    @Serializable
    private data class Stamped(val at: DateTime, val until: DateTime? = null)

    @Test
    fun writesUtcWithZAndMillis() {
        /**
         * A quarter second is written as .250.
         */
        assertEquals("2024-05-01T10:15:30.250Z", ISO8601Formatter.format(DateTime(instant + 0.25)))
        /**
         * A whole second is written without a fraction.
         */
        assertEquals("2024-05-01T10:15:30Z", DateTime(instant).toString())
    }

    @Test
    fun readsTheZoneFormsTheServerSends() {
        // Every form names the same instant, for example 12:15:30+02:00 and 06:15:30-04:00 are
        // both 10:15:30 UTC.
        val forms = listOf(
            "2024-05-01T10:15:30Z",
            "2024-05-01T10:15:30.000+0000",
            "2024-05-01T12:15:30+02:00",
            "2024-05-01T06:15:30-04:00",
            "2024-05-01T06:15:30.000-0400",
        )
        for (form in forms) {
            assertEquals(form, instant, ISO8601Formatter.parse(form)!!.secondsSince1970, 0.0)
        }
    }

    @Test
    fun readsAStringWithoutZoneAsLocalTime() {
        // The JVM default zone is swapped and put back in finally, so no other test sees it.
        val default = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
            // At this instant that zone is two hours ahead of UTC, so 12:15:30 local equals the
            // instant.
            assertEquals(instant, ISO8601Formatter.parse("2024-05-01T12:15:30")!!.secondsSince1970, 0.0)
        } finally {
            TimeZone.setDefault(default)
        }
    }

    @Test
    fun answersNullForNoDate() {
        assertNull(ISO8601Formatter.parse("not a date"))
        assertNull(ISO8601Formatter.parse(""))
    }

    @Test
    fun serializesAsIsoStringAndRefusesAnyOther() {
        val json = jsonNonstrict.encodeToString(Stamped.serializer(), Stamped(DateTime(instant)))
        assertTrue(json, json.contains(""""at":"2024-05-01T10:15:30Z""""))
        val read = jsonNonstrict.decodeFromString(Stamped.serializer(), """{"at":"2024-05-01T12:15:30+02:00"}""")
        assertEquals(instant, read.at.secondsSince1970, 0.0)
        // A missing optional field takes its default, null.
        assertNull(read.until)
        try {
            // Reaching the next line means the bad date was accepted, which fails the test.
            jsonNonstrict.decodeFromString(Stamped.serializer(), """{"at":"yesterday"}""")
            throw AssertionError("a bad date was accepted")
        } catch (expected: SerializationException) {
        }
    }
}
