/*
 * Same fallback handling as the java.time parser but on the ThreeTen backport, used by
 * IsoTimeParser below API 26. Only the backport's DateTimeParseException is caught.
 */
package com.evsatro.cloudikephotos.util

internal class ThreeTenIsoTimeParser : IsoTimeParserDelegate {
    override fun parseIsoTime(isoTime: String, fallback: Long): Long {
        var time = fallback
        try {
            time = IsoDateUtils.parseThreeTen(isoTime)
        } catch (e: org.threeten.bp.format.DateTimeParseException) {
            // unparsable input keeps the fallback value
        }
        return time
    }
}
