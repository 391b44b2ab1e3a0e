/*
 * Converts an ISO zoned date-time string to epoch milliseconds, logging and returning null when
 * parsing fails, null input included.
 */
package com.evsatro.cloudikecontacts.core.tools

import com.evsatro.logging.Logger
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoField

object DateParser {
    fun parseToMillis(date: String?): Long? {
        return try {
            ZonedDateTime
                    .parse(date)
                    .run {
                        // For 1970-01-01T00:00:01.5Z: 1 × 1000 + 500 = 1500.
                        getLong(ChronoField.INSTANT_SECONDS) * 1000 + get(ChronoField.MILLI_OF_SECOND)
                    }
        } catch (e: Throwable) {
            Logger.getDefaultLogger().error("DateTools", "Error parsing bookDate", e)
            null
        }
    }
}
