/*
 * Fetches metadata for a URL from the message service and turns the returned embed into an
 * EmbedUrlModel, running both the request and the downstream work on the IO scheduler.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.EmbedUrlModel
import com.vallelix.module.data.model.domain.LegacyEmbedUrlModel
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single

class LoadMetaUrlUseCase(
    private val api: MessageService,
    @IoScheduler private val ioScheduler: Scheduler
) {
    fun execute(url: String): Single<EmbedUrlModel> {
        return api.getUrlMetadata(url)
            .map { LegacyEmbedUrlModel(dummyMessage(it)) as EmbedUrlModel }
            .subscribeOn(ioScheduler)
            .observeOn(ioScheduler)
    }

    /**
     * Wraps the single embed in a MessageResponse with a placeholder eid, type and text, because
     * LegacyEmbedUrlModel is built from a message response.
     */
    private fun dummyMessage(embed: MessageResponse.Embed): MessageResponse {
        return MessageResponse(
            "fake_eid",
            "fake_type",
            embeds = listOf(embed),
            message = "fake_message"
        )
    }
}
