/*
 * Fetches the pinned messages of a network or group and stores them in the pinned-messages
 * repository.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.TimelineService
import com.vallelix.storage.repository.PinnedMessagesRepository

class LoadPinnedMessagesUseCase(
    private val timelineService: TimelineService,
    private val pinnedMessagesRepository: PinnedMessagesRepository
) {
    suspend fun execute(networkEid: String, groupEid: String? = null) {
        val messagesResponse = timelineService.getPinnedMessages(networkEid, groupEid)
        // The messages are saved under groupEid when it is given, otherwise under networkEid.
        pinnedMessagesRepository.savePinnedMessages(groupEid ?: networkEid, messagesResponse.embedded.messages)
    }
}
