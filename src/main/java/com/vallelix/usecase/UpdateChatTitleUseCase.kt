/*
 * Renames a chat once it exists locally. It waits for the first present chat with the given eid,
 * sends the new title to the server and then stores it in the local repository, all on the
 * injected IO dispatcher.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.ChatService
import com.vallelix.dagger.IoDispatcher
import com.vallelix.module.data.model.api.request.UpdateChatTitleRequest
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.util.filterSome
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.take

class UpdateChatTitleUseCase(
    private val chatApi: ChatService,
    private val chatRepository: ChatRepository,
    @IoDispatcher private val dispatcher: CoroutineDispatcher
) {

    /**
     * The chat value itself is unused and only holds back the update until the chat is present.
     * The flow emits Unit once, after both writes finish.
     */
    fun execute(networkEid: String, chatEid: String, title: String): Flow<Unit> {
        return chatRepository.observeChatByEid(chatEid)
            .filterSome()
            .take(1)
            .flatMapLatest {
                flowOf(executeTitleChange(networkEid, chatEid, title))
            }
            .flowOn(dispatcher)
    }

    private suspend fun executeTitleChange(
        networkEid: String,
        chatEid: String,
        title: String
    ) {
        val updateRequest = UpdateChatTitleRequest(chatEid, title)

        // The server call comes first, so if it throws, the local title stays unchanged.
        chatApi.updateTitle(networkEid, chatEid, updateRequest)
        chatRepository.updateTitle(chatEid, title)
    }
}
