/*
 * Defines the requests a message detail screen posts about one message. They cover locking,
 * deleting, allowing comments, pinning, likes and subscription, translation, downloads, reports,
 * editing, recipients and link clicks. Lock, Delete, PinMessage and OpenEditComposeMessage also
 * carry the message's MessageModel.Type.
 */
package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.viewmodel.rx.Action
import java.time.LocalDateTime

/** Actions a user takes on a message from a detail screen. */
sealed class MessageDetailAction : Action {
    /**
     * shouldLock is the wanted state, so the same action both locks and unlocks.
     */
    data class Lock(
        val networkEid: String,
        val messageEid: String,
        val messageType: MessageModel.Type,
        val shouldLock: Boolean
    ) : MessageDetailAction()

    /**
     * isSubscribe is the state to reach rather than a toggle; AllowComments and ChangeLike treat
     * their flags the same way.
     */
    data class ChangeSubscribe(
        val networkEid: String,
        val messageEid: String,
        val isSubscribe: Boolean
    ) : MessageDetailAction()

    data class Delete(
        val networkEid: String,
        val messageEid: String,
        val messageType: MessageModel.Type
    ) : MessageDetailAction()

    data class AllowComments(
        val networkEid: String,
        val messageEid: String,
        val isCommentable: Boolean
    ) : MessageDetailAction()

    data class ChangeLike(
        val networkEid: String,
        val messageEid: String,
        val isLike: Boolean
    ) : MessageDetailAction()

    data class DownloadFile(
        val fileUrl: String?,
        val fileName: String?,
        val mimeType: String?,
        val networkEid: String
    ) : MessageDetailAction()

    /**
     * Puts messageEid before networkEid, here and in UnpinMessage, unlike the actions above, so
     * positional calls must keep this order. chosenDate and messageType match the fields of
     * PinResult.PinOptimisticSuccess.
     */
    data class PinMessage(
        val messageEid: String,
        val networkEid: String,
        val chosenDate: LocalDateTime?,
        val messageType: MessageModel.Type
    ) : MessageDetailAction()

    /**
     * Its outcomes in PinResult are UnpinOptimisticSuccess and UnpinFail.
     */
    data class UnpinMessage(val messageEid: String, val networkEid: String) : MessageDetailAction()

    data class TranslateMessage(val networkEid: String, val messageEid: String) : MessageDetailAction()

    /**
     * Carries no network eid, unlike TranslateMessage.
     */
    data class RemoveTranslation(val messageEid: String) : MessageDetailAction()

    data class OpenEditComposeMessage(
        val type: MessageModel.Type,
        val messageEid: String
    ) : MessageDetailAction()

    data class OpenRecipients(val messageEid: String) : MessageDetailAction()

    data class ReportMessage(val networkEid: String, val messageEid: String) : MessageDetailAction()

    data class ReportUser(val networkEid: String, val userEid: String) : MessageDetailAction()

    data class HandleUrlClick(val url: String) : MessageDetailAction()
}
