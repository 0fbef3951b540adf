/*
 * Represents an instant as a Double count of seconds since 1970 UTC, which keeps millisecond
 * fractions. Every calendar field and formatted string is derived on demand by converting that
 * count to a java.util.Date or Calendar. Fields and format() use the device default zone, while
 * time() and date() can take an explicit zone. The top-level functions create instances, parse and
 * print ISO 8601 through java.time, and convert plain strings in UTC. Parsing failures are logged
 * and returned as null rather than thrown.
 */
package net.belteria.common.util

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import net.belteria.common.logger.Logging

/**
 * Internal implementation of DateTime.
 * Internally saved as double seconds since 1970
 */
internal class DateTimeImpl(
   override val secondsSince1970: Double,
) : DateTime {

   /**
    * Date().time is milliseconds, so dividing by 1000.0 keeps the fraction: 1500 ms becomes 1.5
    * seconds.
    */
   constructor() : this(Date().time / 1000.0)

   /**
    * Passing a null zone makes the calculation use the device default time zone.
    */
   constructor(year: Int, month: Int, day: Int, hours: Int, minutes: Int) : this(
      calculateSecondsSince1970FromYMDHM(
         year,
         month,
         day,
         hours,
         minutes,
         null
      )
   )

   /**
    * The month is 1-based. The zone string goes to TimeZone.getTimeZone, which falls back to GMT
    * for IDs it does not recognise.
    */
   constructor(year: Int, month: Int, day: Int, hours: Int, minutes: Int, timeZone: String?) : this(
      calculateSecondsSince1970FromYMDHM(
         year,
         month,
         day,
         hours,
         minutes,
         timeZone
      )
   )

   constructor(date: Date) : this(date.time / 1000.0)

   /**
    * The pattern is a 24-hour clock without a separator, so 14:05 gives "1405". A null or blank
    * zone leaves the formatter in the default zone.
    */
   override fun time(timeZone: String?): String {
      val formatter = SimpleDateFormat("HHmm", Locale.US)

      if (!timeZone.isNullOrBlank()) {
         formatter.timeZone = TimeZone.getTimeZone(timeZone)
      }

      val date = toDate()
      return formatter.format(date)
   }

   /**
    * Produces an 8-digit date such as "20240315", in the given zone or the default zone when it is
    * blank.
    */
   override fun date(timeZone: String?): String {
      val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
      if (!timeZone.isNullOrBlank()) {
         formatter.timeZone = TimeZone.getTimeZone(timeZone)
      }
      val date = toDate()
      return formatter.format(date)
   }

   /**
    * The formatter keeps the default time zone, unlike dateTimeToString, which forces UTC.
    */
   override fun format(format: String): String {
      val formatter = SimpleDateFormat(format, Locale.US)
      return formatter.format(toDate())
   }

   override fun toString(): String {
      return ISO8601Formatter.format(this)
   }

   /**
    * Two objects are equal only if they have the same runtime class and exactly the same Double
    * value, which keeps equality consistent with hashCode.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as DateTime
      return secondsSince1970 == other.secondsSince1970
   }

   override fun hashCode(): Int {
      return secondsSince1970.hashCode()
   }

   /**
    * Each getter builds a new Calendar in the default zone, so reading several fields repeats the
    * conversion.
    */
   override val year: Int get() = toCalendar().get(Calendar.YEAR)
   /**
    * Calendar.MONTH is 0-based, so adding 1 turns January into 1.
    */
   override val month: Int get() = 1 + toCalendar().get(Calendar.MONTH)
   override val day: Int get() = toCalendar().get(Calendar.DAY_OF_MONTH)
   /**
    * Uses Calendar's numbering, where Sunday is 1 and Saturday is 7.
    */
   override val weekday: Int get() = toCalendar().get(Calendar.DAY_OF_WEEK)
   override val hour: Int get() = toCalendar().get(Calendar.HOUR_OF_DAY)
   override val minute: Int get() = toCalendar().get(Calendar.MINUTE)
}

private val logger = Logging.logger("DateTime")

fun createDateTime(seconds: Double): DateTime = DateTimeImpl(seconds)
fun createDateTime(): DateTime = DateTimeImpl()
fun createDateTime(
   year: Int,
   month: Int,
   day: Int,
   hours: Int,
   minutes: Int,
   timeZone: String?,
): DateTime = DateTimeImpl(year, month, day, hours, minutes, timeZone)

internal fun DateTime.toDate(): Date {
   // The multiply-then-toLong step truncates toward zero, so 1.2345 s becomes 1234 ms and the
   // sub-millisecond part is lost.
   return Date((secondsSince1970 * 1000.0).toLong())
}

internal fun DateTime.toCalendar(): Calendar {
   val calendar = Calendar.getInstance()
   calendar.time = toDate()
   return calendar
}

/**
 * Any exception from parsing, including an empty string, is logged and becomes null.
 */
fun dateTimeFromISO8601(string: String): DateTime? {
   return runCatching {
      dateTimeFromISO8601JavaTime(string)
   }.onFailure { e ->
      logger.error("dateTimeFromISO8601", e) { "Exception while trying to parse date from '$string'" }
   }.getOrNull()
}

fun dateTimeToISO8601(dateTime: DateTime): String {
   // ISO_INSTANT always prints in UTC with a trailing Z, for example "1970-01-01T00:00:01.500Z"
   // for 1.5 seconds.
   return java.time.format.DateTimeFormatter.ISO_INSTANT.format(dateTime.toDate().toInstant())
}

/**
 * Build a DateTime from simple date string and date format
 * @param str a date string in the specified format
 * @param format the format which must be used
 * @return the parsed DateTime or null if not parseable
 */
fun dateTimeFromString(str: String, format: String): DateTime? {
   // Fixing UTC means a string without a zone is read as UTC. A ParseException from a mismatched
   // string is logged and yields null.
   val formatter = SimpleDateFormat(format, Locale.US)
   formatter.timeZone = TimeZone.getTimeZone("UTC")
   return runCatching {
      val date = formatter.parse(str)
      date?.let { DateTimeImpl(it) }
   }.onFailure {
      logger.error("dateTimeFromString", it) { "Could not parse date with format: $str $format" }
   }.getOrNull()
}

/**
 * Build a simple date string from specified Date in specified format
 * @param dateTime the date to format
 * @param format the format which must be used
 * @return the requested date string
 */
fun dateTimeToString(dateTime: DateTime, format: String): String {
   val formatter = SimpleDateFormat(format, Locale.US)
   formatter.timeZone = TimeZone.getTimeZone("UTC")
   return formatter.format(dateTime.toDate())
}

/**
 * Renders the zone's offset as it is right now, such as "+0100", so daylight saving follows the
 * current date.
 */
private fun TimeZone.toZFormat(): String {
   val formatter = SimpleDateFormat("Z", Locale.US)
   formatter.timeZone = this
   return formatter.format(Date())
}

private fun dateTimeFromISO8601JavaTime(string: String): DateTime {
   // Strings ending in 'Z' are UTC instants; strings with '+', or '-' after the 'T', carry an
   // offset, with or without its colon; strings with neither are local time in the default zone.
   val instant = when (string.last()) {
      'Z' -> Instant.parse(string)
      else -> {
         // Instant.parse rejects "+0000", so it is rewritten: "2020-01-01T10:00:00+0000" becomes
         // "2020-01-01T10:00:00Z".
         if (string.contains("+0000")) Instant.parse(string.replace("+0000", "Z"))
         else if (string.contains("+") || string.substringAfter("T").contains("-"))
            // Inserts the colon that OffsetDateTime needs into a trailing four-digit offset, so
            // "+0130" becomes "+01:30". Offsets that already have a colon do not match and are
            // left alone.
            OffsetDateTime.parse(string.replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")).toInstant()
         else {
            // A string without an offset is read as wall-clock time in the device default zone.
            val zoneId = ZoneId.of(TimeZone.getDefault().id)
            LocalDateTime.parse(string).atZone(zoneId).toInstant()
         }
      }
   }
   // Converts milliseconds to fractional seconds, so 1234 ms becomes 1.234.
   val sec = instant.toEpochMilli().toDouble() / (1000)
   return DateTime(sec)
}

internal fun calculateSecondsSince1970FromYMDHM(
   year: Int,
   month: Int,
   day: Int,
   hours: Int,
   minutes: Int,
   timeZone: String?,
): Double {
   val calendar = when {
      timeZone != null -> GregorianCalendar(TimeZone.getTimeZone(timeZone))
      else -> GregorianCalendar()
   }
   // set() with five fields does not touch seconds or milliseconds. Zeroing first makes the result
   // land exactly on the minute.
   calendar.timeInMillis = 0
   // Converts to Calendar's 0-based month. A lenient GregorianCalendar rolls out-of-range values
   // over, so month 13 becomes January of the next year.
   calendar.set(year, month - 1, day, hours, minutes)
   return calendar.timeInMillis / 1_000.0
}
