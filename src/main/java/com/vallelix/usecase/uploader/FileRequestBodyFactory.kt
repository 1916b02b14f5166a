package com.vallelix.usecase.uploader

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Makes the request body of an upload from the content a uri points at. */
class FileRequestBodyFactory(private val context: Context) {

    /**
     * The content is read through the ContentResolver while the request is written, so a large
     * file is streamed, not held in memory; content that can't be opened fails the request.
     */
    fun getBody(uri: String, mimeType: String): RequestBody = object : RequestBody() {
        // A mime type that can't be parsed sends no Content-Type, rather than failing the request.
        override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()

        // No content length is given, so OkHttp sends the body chunked.
        override fun writeTo(sink: BufferedSink) {
            // The stream is opened on each write, so a retried request reads the content again
            // from the start.
            val input = context.contentResolver.openInputStream(Uri.parse(uri))
                ?: throw FileNotFoundException(uri)
            // use closes the stream even when writing fails.
            input.source().use { sink.writeAll(it) }
        }
    }
}
