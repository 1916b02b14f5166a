package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.module.data.model.domain.MessageModel
import java.time.LocalDateTime

/** Outcome of a pin or unpin request; success is reported once the request completes. */
sealed class PinResult {
    /**
     * chosenDate and messageType match those of MessageDetailAction.PinMessage; chosenDate may be
     * null.
     */
    data class PinOptimisticSuccess(
        val chosenDate: LocalDateTime?,
        val messageType: MessageModel.Type
    ) : PinResult()

    object PinFail : PinResult()
    object UnpinOptimisticSuccess : PinResult()
    object UnpinFail : PinResult()
}
