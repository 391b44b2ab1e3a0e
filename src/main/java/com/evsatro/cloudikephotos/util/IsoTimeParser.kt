/*
 * Chooses a parser on each call by OS version: java.time on API 26 (O) and up, and the ThreeTen
 * backport below that. Both return fallback on unparsable input.
 */
package com.evsatro.cloudikephotos.util

import android.os.Build

object IsoTimeParser {
    fun parseIsoTime(isoTime: String, fallback: Long = 0L): Long {
        return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JavaIsoTimeParser().parseIsoTime(isoTime, fallback)
        } else {
            ThreeTenIsoTimeParser().parseIsoTime(isoTime, fallback)
        }
    }
}
