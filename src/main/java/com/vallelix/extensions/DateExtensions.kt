package com.vallelix.extensions

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Must match the date format in responseGson, so both read and write the same text.
 */
private val ISO_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

/**
 * This local time in the device's time zone as ISO 8601 with milliseconds and offset, e.g.
 * 2021-03-04T05:06:07.000+01:00: the form the API and responseGson use for dates.
 */
fun LocalDateTime.toIsoString(): String = atZone(ZoneId.systemDefault()).format(ISO_FORMATTER)
