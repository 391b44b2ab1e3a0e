/*
 * Contract shared by the java.time and ThreeTen parsers, which return fallback when parsing fails.
 */
package com.evsatro.cloudikephotos.util

internal interface IsoTimeParserDelegate {
    fun parseIsoTime(isoTime: String, fallback: Long): Long
}
