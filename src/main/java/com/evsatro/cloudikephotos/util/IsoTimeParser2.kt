package com.evsatro.cloudikephotos.util

internal interface IsoTimeParser2 {
    /**
     * Implementations return fallback instead of throwing when isoTime cannot be parsed.
     */
    fun parseIsoTime(isoTime: String, fallback: Long): Long
}
