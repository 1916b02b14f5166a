package com.vallelix.usecase

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import io.reactivex.rxjava3.core.Completable

/** Hands a file to Android's DownloadManager, which saves it in the public Downloads folder. */
class DownloadFileRxUseCase(private val context: Context) {
    /** Completes once the download is queued; a missing name is taken from the url. */
    fun execute(fileUrl: String, fileName: String?, mimeType: String?, networkEid: String): Completable =
        Completable.fromAction {
            // With no content disposition given, the name comes from the url path and the mime
            // type.
            val name = fileName ?: URLUtil.guessFileName(fileUrl, null, mimeType)
            // Uri.parse does not check the url; a scheme DownloadManager refuses makes the Request
            // constructor throw, which fails the Completable.
            val request = DownloadManager.Request(Uri.parse(fileUrl))
                .setTitle(name)
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }
}
