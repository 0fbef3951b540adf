package net.belteria.common.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Internal implementation of DateTime.
 * Internally saved as double seconds since 1970
 */
internal class DateTimeImpl(
   override val secondsSince1970: Double,
) : DateTime {

   /**
    * Date.time is in milliseconds; dividing by 1000.0 keeps the fraction, so 1500 ms gives 1.5
    * seconds.
    */
   constructor() : this(Date().time / 1000.0)

   /**
    * A null time zone makes the fields count in the system default zone.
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

   override fun time(timeZone: String?): String {
      // "HHmm" is 24-hour with no separator, so 14:05 gives "1405"; a null or blank zone formats
      // in the system default zone.
      val formatter = SimpleDateFormat("HHmm", Locale.US)

      if (!timeZone.isNullOrBlank()) {
         formatter.timeZone = TimeZone.getTimeZone(timeZone)
      }

      val date = toDate()
      return formatter.format(date)
   }

   override fun date(timeZone: String?): String {
      val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
      if (!timeZone.isNullOrBlank()) {
         formatter.timeZone = TimeZone.getTimeZone(timeZone)
      }
      val date = toDate()
      return formatter.format(date)
   }

   /**
    * No zone is set here, so the pattern renders in the system default zone, unlike
    * dateTimeToString, which uses UTC.
    */
   override fun format(format: String): String {
      val formatter = SimpleDateFormat(format, Locale.US)
      return formatter.format(toDate())
   }

   override fun toString(): String {
      return ISO8601Formatter.format(this)
   }

   override fun equals(other: Any?): Boolean {
      if (this === other) return true
      // Only another DateTimeImpl can be equal, and the seconds must match exactly as doubles.
      if (javaClass != other?.javaClass) return false
      other as DateTime
      return secondsSince1970 == other.secondsSince1970
   }

   override fun hashCode(): Int {
      return secondsSince1970.hashCode()
   }

   /**
    * Every field is read in the system default zone, with a new Calendar built on each access.
    */
   override val year: Int get() = toCalendar().get(Calendar.YEAR)
   /**
    * Calendar months run 0-11, so 1 is added to give 1-12.
    */
   override val month: Int get() = 1 + toCalendar().get(Calendar.MONTH)
   override val day: Int get() = toCalendar().get(Calendar.DAY_OF_MONTH)
   /**
    * Calendar numbering applies: 1 is Sunday and 7 is Saturday.
    */
   override val weekday: Int get() = toCalendar().get(Calendar.DAY_OF_WEEK)
   override val hour: Int get() = toCalendar().get(Calendar.HOUR_OF_DAY)
   override val minute: Int get() = toCalendar().get(Calendar.MINUTE)
}
