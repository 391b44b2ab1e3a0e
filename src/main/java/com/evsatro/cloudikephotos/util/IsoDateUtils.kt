/*
 * Parses ISO zoned date-time strings into epoch milliseconds, with one path on java.time and a
 * parallel one on the ThreeTen backport. Each throws its own library's DateTimeParseException on
 * bad input.
 */
package com.evsatro.cloudikephotos.util

object IsoDateUtils {
    fun parseJavaTime(s: String): Long = parseMillisJavaTime(s)

    fun parseThreeTen(s: String): Long = parseMillisThreeTen(s)

    private fun parseMillisJavaTime(s: String): Long {
        val zdt = java.time.ZonedDateTime.parse(s)
        // Whole epoch seconds times 1000 plus the millisecond of the second, e.g.
        // 2020-01-01T00:00:00.250Z gives 1577836800000 + 250 = 1577836800250.
        return zdt.getLong(java.time.temporal.ChronoField.INSTANT_SECONDS) * 1000 +
                zdt.get(java.time.temporal.ChronoField.MILLI_OF_SECOND)
    }

    private fun parseMillisThreeTen(s: String): Long {
        val zdt = org.threeten.bp.ZonedDateTime.parse(s)
        return zdt.getLong(org.threeten.bp.temporal.ChronoField.INSTANT_SECONDS) * 1000 +
                zdt.get(org.threeten.bp.temporal.ChronoField.MILLI_OF_SECOND)
    }
}
