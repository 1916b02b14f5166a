/*
 * Records a vote on a poll option through the service, then fetches the poll again, caches that
 * response locally and returns it as a domain model.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.PollService
import com.vallelix.module.data.model.domain.PollModel
import com.vallelix.storage.IDBHandler

class VotePollUseCase(private val pollService: PollService, private val dbHandler: IDBHandler) {

    suspend fun execute(messageEid: String, pollEid: String, optionEid: String): PollModel {
        pollService.vote(messageEid, pollEid, optionEid)

        // Fetch the poll again after voting and store it locally
        val result = pollService.getPollCo(messageEid, pollEid)
        dbHandler.addMessage(result)

        return PollModel.fromLegacyMessage(result)
    }
}
