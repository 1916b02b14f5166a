/*
 * Unpins a message optimistically. It clears the pinned state and the pinner in the local
 * database, then asks the timeline API to unpin, and writes the earlier values back if that fails.
 * Both entry points, a coroutine Flow and an RxJava Completable, wait for the first present active
 * user to build the request. Each entry point captures the old pinned state and pinner before the
 * local write so that rollback can restore them.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.webservice.TimelineService
import com.vallelix.module.data.model.api.request.PinRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.UserRepository
import com.vallelix.util.filterSome
import io.reactivex.rxjava3.core.Completable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

class UnpinMessageUseCase(
    private val timelineService: TimelineService,
    private val dbHandler: IDBHandler,
    private val userRepository: UserRepository
) {

    /**
     * Only the first present active user is taken, so the flow emits at most once. blockingAwait
     * blocks the collecting thread until the API call ends, and it rethrows any API error into the
     * flow after doOnError has rolled back.
     */
    fun executeCo(messageEid: String, networkEid: String): Flow<Unit> {
        return userRepository.observeActiveUserCo()
            .filterSome()
            .take(1)
            .map {
                val request = PinRequest(messageEid, it.eid)
                // Reads the values before they are cleared. Both are null when the message is not
                // stored.
                val (oldMessagePinned, oldMessagePinnerUser) = dbHandler.getMessage(messageEid).let {
                    it?.pinned to it?.embedded?.pinner
                }

                // First remove the pinned status from the database.
                updatePinMessageToDatabase(messageEid)

                // And then use the API to unpin the message!
                timelineService.unpinMessage(networkEid, request)
                    .doOnError {
                        // We reached an error using the API, let's rollback the database change!
                        rollbackMessage(messageEid, oldMessagePinned, oldMessagePinnerUser)
                    }.blockingAwait()
            }
    }

    /**
     * firstOrError fails if the active-user stream completes without a present user. defer builds
     * the API call only after the local clear succeeds. doOnError wraps both steps, so a failure
     * in either one triggers rollback and is then passed on.
     */
    fun execute(messageEid: String, networkEid: String): Completable {
        return userRepository.observeActiveUser()
            .filterSome()
            .firstOrError()
            .flatMapCompletable {
                val request = PinRequest(messageEid, it.eid)
                val (oldMessagePinned, oldMessagePinnerUser) = dbHandler.getMessage(messageEid).let {
                    it?.pinned to it?.embedded?.pinner
                }
                unpinMessageLocally(messageEid)
                    .andThen(
                        Completable.defer {
                            timelineService.unpinMessage(networkEid, request)
                        }
                    )
                    .doOnError {
                        // We reached an error, let's rollback the database change!
                        rollbackMessage(messageEid, oldMessagePinned, oldMessagePinnerUser)
                    }
            }
    }

    private fun unpinMessageLocally(messageEid: String): Completable {
        return Completable.fromCallable {
            updatePinMessageToDatabase(messageEid)
        }
    }

    /**
     * Throws when the message is missing. In execute this becomes the Completable's error.
     */
    private fun updatePinMessageToDatabase(messageEid: String) {
        val message = dbHandler.getMessage(messageEid) ?: throw Exception("Message should not be null")
        message.pinned = null
        message.embedded?.pinner = null
        dbHandler.addMessage(message)
    }

    /**
     * Puts back the snapshot taken before unpinning, passing whatever getMessage returns straight
     * to addMessage.
     */
    private fun rollbackMessage(messageEid: String, oldMessagePinned: MessageResponse.Pinned?, oldMessagePinnerUser: UserResponse?) {
        val message = dbHandler.getMessage(messageEid)
        message?.pinned = oldMessagePinned
        message?.embedded?.pinner = oldMessagePinnerUser
        dbHandler.addMessage(message)
    }
}
