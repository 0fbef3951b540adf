package net.belteria.common.util

import kotlinx.serialization.Serializable

/**
 * Values are encoded through ISO8601DateTimeSerializer, which serializer() also returns.
 */
@Serializable(with = ISO8601DateTimeSerializer::class)
@Suppress("unused")
interface DateTime {
    val year: Int
    val month: Int
    val day: Int
    val weekday: Int
    val hour: Int
    val minute: Int

    /** The total time in seconds since January 1 1970. */
    val secondsSince1970: Double

    companion object {
        fun now(): DateTime {
            return createDateTime()
        }

        fun fromSeconds(seconds: Double): DateTime {
            return createDateTime(seconds)
        }

        @Suppress("MagicNumber")
        fun fromComponents(
            /** The year. */
            year: Int = 1970,
            /** The month number. One-indexed. */
            month: Int = 1,
            /** The day number. One-indexed. */
            day: Int = 1,
            /** The hour of the day. Zero-indexed. */
            hours: Int = 0,
            /** The minute of the hour. Zero-indexed. */
            minutes: Int = 0,
            timeZone: String? = null
        ): DateTime = createDateTime(year, month, day, hours, minutes, timeZone)
    }

    fun date(timeZone: String? = null): String
    fun time(timeZone: String? = null): String
    fun format(format: String): String

    /** Compare the relative order of two date times. */
    operator fun compareTo(other: DateTime): Int {
        // Only the instant is compared. Calendar fields and time zone play no part.
        return secondsSince1970.compareTo(other.secondsSince1970)
    }

    fun isSameDay(other: DateTime): Boolean {
        // This matches calendar fields only, so 23:59 and 00:00 on the next day are different
        // days.
        return year == other.year && month == other.month && day == other.day
    }

    /**
     * The result is a signed difference in seconds. For example, 90.0 means this is one and a half
     * minutes later.
     */
    operator fun minus(datetime: DateTime): Double {
        return this.secondsSince1970 - datetime.secondsSince1970
    }
    operator fun minus(seconds: Double): DateTime { return DateTime(this.secondsSince1970 - seconds) }
    operator fun minus(seconds: Int): DateTime { return DateTime(this.secondsSince1970 - seconds) }
    operator fun plus(seconds: Double): DateTime { return DateTime(this.secondsSince1970 + seconds) }
    operator fun plus(seconds: Int): DateTime { return DateTime(this.secondsSince1970 + seconds) }
    operator fun plus(seconds: Long): DateTime { return DateTime(this.secondsSince1970 + seconds) }
    /**
     * This is positive for past instants and negative for future ones.
     */
    fun secondsSinceNow(): Double { return DateTime().secondsSince1970 - this.secondsSince1970 }
}

/**
 * Create a DateTime from seconds since 1970 in UTC time

 * @param seconds seconds since 1970 in UTC time
 */

fun DateTime(seconds: Double): DateTime = createDateTime(seconds)

/**
 * Create a DateTime from now
 */
fun DateTime(): DateTime = createDateTime()

/**
 * Create DateTime from its single parts
 *
 * @param year (fully qualified, e.g. 2016)
 * @param month (1-indexed / 1=January .. 12=December)
 * @param day (1-indexed / 1=1st, ..) (may be out of bounds, will be shifted appropriately over month bounds)
 * @param hours 0-23
 * @param minutes 0-59
 * @param timeZone time zone identifier for the input values. If this parameter is null the system default time zone will be used
 */
fun DateTime(
   year: Int = 1970,
   month: Int = 1,
   day: Int = 1,
   hours: Int = 0,
   minutes: Int = 0,
   timeZone: String? = null,
): DateTime = createDateTime(year, month, day, hours, minutes, timeZone)

/**
 * Null for a null or unparseable string.
 */
fun String?.parseIso8601(): DateTime? = ISO8601Formatter.parse(this)

@JvmName("parseIso8601Of")
fun parseIso8601(string: String?): DateTime? = ISO8601Formatter.parse(string)
