package com.vallelix.usecase

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel

/**
 * The stored lists a message belongs in, by the ids LoadTimelineUseCase stores timelines under: a
 * comment goes under its parent only; any other message goes in the network's timeline and in the
 * timeline of each group it was sent to.
 */
class GetMessageContainerIdsUseCase {

    fun execute(message: MessageResponse, networkEid: String): Array<String> {
        if (message.messageType == MessageModel.Type.COMMENT) {
            // A comment without a parentEid belongs in no list and gets an empty array.
            return listOfNotNull(message.parentEid).toTypedArray()
        }
        val groupEids = message.embedded?.recipients.orEmpty()
            .filter { it.type == RecipientModel.Type.GROUP.type }
            .map { it.eid }
        // The network id always comes first; distinct lists a group once even when it appears
        // twice among the recipients.
        return (listOf(networkEid) + groupEids).distinct().toTypedArray()
    }
}
