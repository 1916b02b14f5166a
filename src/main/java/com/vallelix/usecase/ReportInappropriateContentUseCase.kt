package com.vallelix.usecase

import com.vallelix.api.webservice.MessageService
import io.reactivex.rxjava3.core.Completable

/** Reports a message as inappropriate to the network's moderators. */
class ReportInappropriateContentUseCase(private val api: MessageService) {
    /**
     * Nothing is stored or hidden locally; only the server learns of the report.
     */
    fun execute(networkEid: String, messageEid: String): Completable = api.reportMessage(networkEid, messageEid)
}
