package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import com.vallelix.module.data.model.domain.TranslationModel
import com.vallelix.storage.repository.message.MessageTranslationRepository
import io.reactivex.rxjava3.core.Single

/** Asks the API for a message's translation and keeps it in MessageTranslationRepository. */
class TranslateMessageUseCase(
    private val api: MessageService,
    private val messageTranslationRepository: MessageTranslationRepository
) {
    /** parentEid: the message a comment belongs to, when a comment is translated. */
    fun execute(networkEid: String, messageEid: String, parentEid: String? = null): Single<TranslationModel> =
        api.getTranslation(networkEid, messageEid, parentEid)
            .map { TranslationModel(it.eid, it.title, it.body) }
            .doOnSuccess { messageTranslationRepository.save(it) }
}
