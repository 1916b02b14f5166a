/*
 * Sets a new chat icon once the chat exists locally. The file is uploaded and its upload record is
 * watched until complete. The finished upload's file id is then sent to the chat API before the
 * local icon is replaced, all on the IO dispatcher.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.ChatService
import com.vallelix.dagger.IoDispatcher
import com.vallelix.module.data.model.api.request.UpdateChatIconRequest
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.usecase.uploader.StartUploadUseCaseCo
import com.vallelix.usecase.uploader.UploadRepository
import com.vallelix.util.filterSome
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

class UploadChatAvatarUseCase(
    private val uploadUseCase: StartUploadUseCaseCo,
    private val uploadRepository: UploadRepository,
    private val chatRepository: ChatRepository,
    private val chatApi: ChatService,
    @IoDispatcher private val dispatcher: CoroutineDispatcher
) {

    /**
     * Emits at most one value, because both the chat and the completed upload are taken only once.
     */
    fun execute(networkEid: String, chatEid: String, fileUri: String): Flow<Any> {
        return chatRepository.observeChatByEid(chatEid)
            .filterSome()
            .take(1)
            .flatMapLatest {
                executeUpload(networkEid, chatEid, fileUri)
            }
            .flowOn(dispatcher)
    }

    /**
     * Each id from the upload start switches observation to that upload's record. Absent and
     * incomplete states are dropped, and take(1) stops at the first complete one. Only then does
     * the API call run.
     */
    private fun executeUpload(networkEid: String, chatEid: String, uri: String): Flow<Any> {
        return uploadUseCase.execute(networkEid, chatEid, uri, "icon")
            .flatMapLatest {
                uploadRepository.observeUpload(it)
            }
            .filterSome()
            .filter { it.isComplete }
            .take(1)
            .map { upload ->
                chatApi.updateIcon(upload.networkEid, chatEid, UpdateChatIconRequest(upload.fileUuid))
                // Clear the icon before setting the new one
                chatRepository.updateIcon(chatEid, uri = null)
                // Whatever this call returns is the single value the flow emits.
                chatRepository.updateIcon(chatEid, uri = uri)
            }
    }
}
