package com.vallelix.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateUtil {
    /** Formats [date] as ISO 8601 in UTC, e.g. 2021-03-04T05:06:07.089Z; null stays null. */
    fun formatAsIso8601US(date: Date?): String? {
        if (date == null) return null
        // Built on every call because SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // Without UTC, the literal 'Z' would label local time as UTC.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}
