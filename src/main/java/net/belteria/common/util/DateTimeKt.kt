package net.belteria.common.util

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
