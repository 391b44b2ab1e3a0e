/*
 * Wraps the java.time parse so that a DateTimeParseException yields the given fallback, while
 * other exceptions still propagate. java.time needs API 26, which is why IsoTimeParser only calls
 * this parser there.
 */
package com.evsatro.cloudikephotos.util

internal class JavaIsoTimeParser : IsoTimeParserDelegate {
    override fun parseIsoTime(isoTime: String, fallback: Long): Long {
        var time = fallback
        try {
            time = IsoDateUtils.parseJavaTime(isoTime)
        } catch (e: java.time.format.DateTimeParseException) {
            // unparsable input keeps the fallback value
        }
        return time
    }
}
