package com.vallelix.module.data.model.api.response

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.ZonedDateTime

/**
 * The Gson that reads and writes the API's and the database's JSON: dates as ISO 8601 with
 * milliseconds, ZonedDateTime as ISO 8601 text.
 */
fun responseGson(): Gson = GsonBuilder()
    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    .registerTypeAdapter(ZonedDateTime::class.java, object : TypeAdapter<ZonedDateTime>() {
        override fun write(out: JsonWriter, value: ZonedDateTime?) {
            // toString gives ISO 8601 with offset and, when known, a zone id, e.g.
            // 2021-03-04T05:06:07+01:00[Europe/Paris], which parse reads back.
            if (value == null) out.nullValue() else out.value(value.toString())
        }

        override fun read(reader: JsonReader): ZonedDateTime? =
            if (reader.peek() == JsonToken.NULL) reader.nextNull().let { null } else ZonedDateTime.parse(reader.nextString())
    })
    .create()
