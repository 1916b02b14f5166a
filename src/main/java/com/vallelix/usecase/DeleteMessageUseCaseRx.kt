package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Completable

/** Deletes a message on the server, then from the database (with its comments; a task also from the task lists). */
class DeleteMessageUseCaseRx(
    private val api: MessageService,
    private val dbHandler: IDBHandler
) {
    fun execute(networkEid: String, messageEid: String, type: MessageModel.Type): Completable =
        when (type) {
            // News items have their own endpoint, as for marking them read.
            MessageModel.Type.NEWS -> api.deleteNewsItem(networkEid, messageEid)
            else -> api.deleteMessage(networkEid, messageEid)
        }.doOnComplete {
            // Runs only after the server confirms the delete; a failed call leaves the stored
            // message as it was.
            dbHandler.deleteMessage(messageEid)
            // A task is also kept in the task lists, so it is removed there too.
            if (type == MessageModel.Type.TASK) dbHandler.deleteTask(messageEid)
        }
}
