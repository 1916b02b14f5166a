/*
 * Pins a message optimistically. It reads the active user once, writes the new pin state and
 * pinner to the local database, then sends the pin request; if either step fails, the pin state
 * and pinner captured beforehand are written back and the error is passed on. execute returns a
 * Completable, and executeCo does the same work in a Flow that emits Unit once. A null chosenDate
 * is sent as a null pin date and stored as a Pinned with a null time.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.webservice.TimelineService
import com.vallelix.module.data.model.api.request.PinRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.UserRepository
import com.vallelix.util.filterSome as filterSomeFlow
import io.reactivex.rxjava3.core.Completable
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

class PinMessageUseCase(
    private val timelineService: TimelineService,
    private val dbHandler: IDBHandler,
    private val userRepository: UserRepository
) {
    fun execute(
        messageEid: String,
        networkEid: String,
        chosenDate: LocalDateTime?
    ): Completable {
        return userRepository.observeActiveUser().filterSome().firstOrError()
            .flatMapCompletable { user ->
                val pinnedISODate: String? = chosenDate?.run {
                    // The chosen local time is read in the device's zone, and ZZZZZ writes the
                    // offset with a colon, such as "+02:00", or "Z" when the offset is zero.
                    ZonedDateTime.of(this, ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"))
                }

                val request = PinRequest(messageEid, user.eid, pinnedISODate)

                // Read before the local update, so the rollback values are the state before
                // pinning; both are null if the message is not stored.
                val message = dbHandler.getMessage(messageEid)

                // Previous pin state, restored if the request fails
                val oldPinned = message?.pinned
                val oldUser = message?.embedded?.pinner

                // The local write comes first, and defer builds the request only after it
                // completes; doOnError covers a failed local write as well as a failed request.
                pinMessageLocally(messageEid, chosenDate)
                    .andThen(Completable.defer { timelineService.pinMessage(networkEid, request) })
                    .doOnError {
                        rollbackMessage(messageEid, oldPinned, oldUser)
                    }
            }
    }

    fun executeCo(
        messageEid: String,
        networkEid: String,
        chosenDate: LocalDateTime?
    ): Flow<Unit> {
        return userRepository.observeActiveUserCo().filterSomeFlow().take(1)
            .map { user ->
                val pinnedISODate: String? = chosenDate?.run {
                    ZonedDateTime.of(this, ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"))
                }

                val request = PinRequest(messageEid, user.eid, pinnedISODate)

                val message = dbHandler.getMessage(messageEid)
                val oldPinned = message?.pinned
                val oldUser = message?.embedded?.pinner

                // Covers both the local write and the request, and rethrows after the rollback so
                // the Flow fails.
                runCatching {
                    updatePinMessageToDatabase(messageEid, chosenDate)
                    timelineService.pinMessageCo(networkEid, request)
                }.onFailure { exception ->
                    rollbackMessage(messageEid, oldPinned, oldUser)
                    throw exception
                }
                Unit
            }
    }

    private fun pinMessageLocally(
        messageEid: String,
        chosenDate: LocalDateTime?
    ) = Completable.fromCallable {
        updatePinMessageToDatabase(messageEid, chosenDate)
    }

    private fun updatePinMessageToDatabase(
        messageEid: String,
        chosenDate: LocalDateTime?
    ) {
        // A missing message fails the pin before any request is sent.
        val message = dbHandler.getMessage(messageEid) ?: throw Exception("Message should not be null")
        val zonedDatetime = chosenDate?.run { ZonedDateTime.of(this, ZoneId.systemDefault()) }
        message.pinned = MessageResponse.Pinned(pinned = zonedDatetime)
        // The pinner is only set when the message has embedded data.
        message.embedded?.pinner = dbHandler.getActiveProfileUser()

        dbHandler.addMessage(message)
    }

    /**
     * Re-reads the stored message and saves it back with the pin state and pinner captured before
     * pinning.
     */
    private fun rollbackMessage(
        messageEid: String,
        oldPinned: MessageResponse.Pinned?,
        oldUser: UserResponse?
    ) {
        val message = dbHandler.getMessage(messageEid)
        message?.pinned = oldPinned
        message?.embedded?.pinner = oldUser
        dbHandler.addMessage(message)
    }
}
