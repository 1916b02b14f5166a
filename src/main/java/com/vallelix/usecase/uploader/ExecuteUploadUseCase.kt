/*
 * Uploads one stored upload record to the file service and records the outcome in the repository.
 * `execute` waits for the record to be Scheduled or Failed and marks it started. It then checks
 * the mime type against the upload type, builds a multipart request and sends it on the new-thread
 * scheduler. Back on the IO scheduler, it marks the record finished with the returned eid, or
 * failed. Errors never reach the subscriber.
 */
package com.vallelix.usecase.uploader

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.webservice.FileService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.NewThreadScheduler
import com.vallelix.module.data.model.domain.UploadModel

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single

import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ExecuteUploadUseCase(
    private val api: FileService,
    private val fileRequestBodyFactory: FileRequestBodyFactory,
    private val uploadRepository: UploadRepository,
    @IoScheduler private val ioScheduler: Scheduler,
    @NewThreadScheduler private val executeUploadScheduler: Scheduler
) {
    fun execute(networkId: String, uploadId: Long): Completable {
        // Records in other states are waited out until they change. If the stream ends first,
        // `firstOrError` errors and the record is marked failed.
        return uploadRepository.observeUploadById(uploadId)
            .filterSome()
            .filter { upload ->
                upload.state is UploadModel.State.Scheduled || upload.state is UploadModel.State.Failed
            }
            .firstOrError()
            .doOnSuccess {
                // This runs before the compatibility check, so a rejected file still goes through
                // `onStarted` and then `onFailed`.
                uploadRepository.onStarted(uploadId)
            }
            .flatMap { uploadModel ->
                if (checkMimeTypeAndUploadTypeCompatibility(uploadModel.mimeType, uploadModel.uploadType).not()) {
                    // For example, upload type "image" with mime type "video/mp4" fails here.
                    return@flatMap Single.error(IllegalArgumentException())
                }

                val requestBody = fileRequestBodyFactory.getBody(uploadModel.uri, uploadModel.mimeType)
                val fileToUpload = MultipartBody.Part.createFormData("file", uploadModel.name, requestBody)
                // The "type" form part is sent only when `uploadType` is non-null.
                val types = uploadModel.uploadType?.let {
                    mapOf(
                        "type" to it.toRequestBody(MultipartBody.FORM)
                    )
                } ?: emptyMap()

                api.uploadFile(networkId, uploadModel.name, fileToUpload, types)
                    .subscribeOn(executeUploadScheduler)
            }
            .observeOn(ioScheduler)
            .doOnSuccess {
                uploadRepository.onFinished(uploadId, it.eid)
            }
            .doOnError {
                uploadRepository.onFailed(uploadId)
            }
            .ignoreElement()
            .onErrorComplete()
    }

    /**
     * A null or unknown upload type accepts any mime type.
     */
    private fun checkMimeTypeAndUploadTypeCompatibility(mimeType: String, uploadType: String?): Boolean =
        when (uploadType) {
            "video" -> mimeType.startsWith("video/")
            "image" -> mimeType.startsWith("image/")
            else -> true
        }
}
