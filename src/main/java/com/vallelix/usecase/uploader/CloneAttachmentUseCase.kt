/*
 * Asks the file service to clone a file for a network, suspending until the call returns, then
 * yields the `eid` of the response.
 */
package com.vallelix.usecase.uploader

import com.vallelix.api.webservice.FileService

class CloneAttachmentUseCase(
    private val fileService: FileService
) {

    suspend fun execute(fileEid: String, networkEid: String) =
        fileService.cloneAttachment(fileEid, networkEid).eid
}
