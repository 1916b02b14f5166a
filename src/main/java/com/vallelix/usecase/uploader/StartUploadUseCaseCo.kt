package com.vallelix.usecase.uploader

import android.net.Uri
import android.webkit.MimeTypeMap
import com.vallelix.module.data.model.domain.UploadModel
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class StartUploadUseCaseCo(
    private val uploadRepository: UploadRepository,
    private val executeUploadUseCase: ExecuteUploadUseCase,
    private val idGenerator: AtomicLong = UPLOAD_IDS
) {

    /**
     * Schedules the file at [uri] for upload to [targetEid] (a message or chat), starts the upload
     * and emits the upload's id; follow it with UploadRepository.observeUpload. The upload goes on
     * when the flow's collector is gone.
     */
    fun execute(networkEid: String, targetEid: String, uri: String, uploadType: String): Flow<Long> = flow {
        // A uri without path segments is named after the whole uri.
        val name = Uri.parse(uri).lastPathSegment ?: uri
        val upload = UploadModel(
            id = idGenerator.incrementAndGet(),
            messageId = targetEid,
            networkEid = networkEid,
            uri = uri,
            name = name,
            mimeType = guessMimeType(uri, name),
            uploadType = uploadType
        )
        // Stored before the upload starts, so the upload is already in the repository when
        // ExecuteUploadUseCase runs.
        uploadRepository.addUpload(upload)
        // The Disposable is not kept, so nothing here can cancel the upload.
        executeUploadUseCase.execute(networkEid, upload.id).subscribe()
        // Emitted only after the upload is stored, so observeUpload with this id finds it at once.
        emit(upload.id)
    }

    /** From the file's extension; a file with none, or an unknown one, is sent as plain bytes. */
    private fun guessMimeType(uri: String, name: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri).lowercase())
            ?: URLConnection.guessContentTypeFromName(name)
            ?: "application/octet-stream"

    /**
     * idGenerator defaults to this shared counter; passing another one gives a separate id
     * sequence.
     */
    private companion object {
        /** One sequence for the whole app, so ids stay unique in the one UploadRepository. */
        val UPLOAD_IDS = AtomicLong()
    }
}
