/*
 * Fetches a task through the message endpoint, so tasks are read as messages here, and completes
 * only after the stored copy is written; a failed request stores nothing.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider
import com.vallelix.storage.repository.task.TaskRepository
import io.reactivex.rxjava3.core.Completable

/** Loads one task with its author, recipients and attachments from the API and stores it. */
class FetchTaskUseCase(
    private val messageService: MessageService,
    private val embedProvider: MessageDetailEmbedProvider,
    private val taskRepository: TaskRepository
) {
    /**
     * A save that throws inside doOnSuccess fails the returned Completable.
     */
    fun execute(networkEid: String, taskEid: String): Completable =
        messageService.getMessage(networkEid, taskEid, embedProvider.getEmbed(0, MessageRepository.MessageEmbedFlag.FULL_MESSAGE))
            .doOnSuccess { taskRepository.saveSingle(networkEid, it) }
            .ignoreElement()
}
