/*
 * Deletes an upload record by id synchronously, on the caller's thread.
 */
package com.vallelix.usecase.uploader

class CancelUploadUseCaseCo(
    private val uploadRepository: UploadRepository,
) {

    fun execute(id: Long) {
        uploadRepository.deleteUpload(id)
    }
}
