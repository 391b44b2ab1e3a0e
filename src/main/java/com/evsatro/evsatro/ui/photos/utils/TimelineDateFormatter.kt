/*
 * Formats timeline timestamps as month headers and date ranges, using SimpleDateFormat instances
 * that are created on first use and cached in this object. Each cached format reads locale when it
 * is built, so resetCachedFormats clears them all and the next call rebuilds them. formatRange
 * compares year, month and day through Calendar to pick the shortest range text.
 */
package com.evsatro.evsatro.ui.photos.utils

import com.evsatro.evsatro.tool.locale
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object TimelineDateFormatter {
    private var fullDateFormat: SimpleDateFormat? = null
    private var dayFormat: SimpleDateFormat? = null
    private var monthFormat: SimpleDateFormat? = null
    private var monthYearFormat: SimpleDateFormat? = null
    private var timelineHeaderFormat: SimpleDateFormat? = null
    private var simpleHeaderFormat: SimpleDateFormat? = null
    /**
     * Each underscore getter creates its format on first access and returns the cached one
     * afterwards. After resetCachedFormats it creates a new one.
     */
    private val fullDateFormat_: SimpleDateFormat?
        get() {
            if (fullDateFormat == null) fullDateFormat = SimpleDateFormat(
                "dd MMM yyyy",
                locale
            )
            return fullDateFormat
        }
    private val dayFormat_: SimpleDateFormat?
        get() {
            if (dayFormat == null) dayFormat = SimpleDateFormat("dd", locale)
            return dayFormat
        }
    private val monthFormat_: SimpleDateFormat?
        get() {
            if (monthFormat == null) monthFormat = SimpleDateFormat("MMM", locale)
            return monthFormat
        }
    private val monthYearFormat_: SimpleDateFormat?
        get() {
            if (monthYearFormat == null) monthYearFormat = SimpleDateFormat(
                "MMM yyyy",
                locale
            )
            return monthYearFormat
        }
    private val timelineHeaderFormat_: SimpleDateFormat?
        get() {
            // LLLL gives the standalone full month name, the grammatical form used on its own in
            // headers.
            if (timelineHeaderFormat == null) timelineHeaderFormat = SimpleDateFormat(
                "LLLL yyyy",
                locale
            )
            return timelineHeaderFormat
        }
    private val simpleHeaderFormat_: SimpleDateFormat?
        get() {
            // Gives the month as two digits, then a dot, then four year digits.
            if (simpleHeaderFormat == null) simpleHeaderFormat = SimpleDateFormat(
                "MM.yyyy",
                locale
            )
            return simpleHeaderFormat
        }

    fun formatTimelineHeader(timestamp: Long): String {
        return timelineHeaderFormat_!!.format(Date(timestamp))
    }

    fun formatSimpleHeader(timestamp: Long): String {
        return simpleHeaderFormat_!!.format(Date(timestamp))
    }

    /**
     * Dropping the cache makes the next call create each format again, so it picks up whatever
     * value locale has at that time.
     */
    @JvmStatic
    fun resetCachedFormats() {
        fullDateFormat = null
        dayFormat = null
        monthFormat = null
        monthYearFormat = null
        timelineHeaderFormat = null
        simpleHeaderFormat = null
    }

    fun formatRange(startMillis: Long, endMillis: Long): String {
        // Equal timestamps give a single full date.
        if (startMillis == endMillis) return fullDateFormat_!!.formatWith(startMillis)
        // Within one year, a same-day range collapses to one full date. A same-month range gives
        // the start day and then the full end date (dd - dd MMM yyyy). Any other range gives the
        // start month and then the end month and year (MMM - MMM yyyy).
        return if (yearOf(startMillis) == yearOf(endMillis)) {
            if (monthOf(startMillis) == monthOf(endMillis) && dayOf(startMillis) == dayOf(endMillis)) fullDateFormat_!!.formatWith(startMillis)
            else if (monthOf(startMillis) == monthOf(endMillis)) dayFormat_!!.formatWith(startMillis) + " - " + fullDateFormat_!!.formatWith(endMillis)
            else monthFormat_!!.formatWith(startMillis) + " - " + monthYearFormat_!!.formatWith(
                endMillis
            )
        } else {
            // When the years differ, both sides show month and year, as MMM yyyy - MMM yyyy.
            monthYearFormat_!!.formatWith(startMillis) + " - " + monthYearFormat_!!.formatWith(endMillis)
        }
    }

    private fun SimpleDateFormat.formatWith(timestamp: Long): String {
        return format(Date(timestamp))
    }

    /**
     * Each helper builds a new Calendar in the default time zone, which is also the default for
     * SimpleDateFormat, so the comparisons match the printed dates.
     */
    private fun yearOf(timestamp: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        return calendar[Calendar.YEAR]
    }

    private fun monthOf(timestamp: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        return calendar[Calendar.MONTH]
    }

    private fun dayOf(timestamp: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        return calendar[Calendar.DAY_OF_MONTH]
    }
}
