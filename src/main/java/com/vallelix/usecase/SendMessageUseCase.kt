/*
 * Sends a composed message held in the compose repository to the server, either as a new message
 * or as an edit, then brings local state up to date and removes the compose copy. execute reads
 * one snapshot of the compose message and builds a request from its body, mentions, recipients,
 * attachments and finished uploads using the collect helpers. It then calls the message service.
 * The resulting message eid and conversation eid pass to fetchNewMessage, which either raises a
 * React Native event or downloads the full message into the local database. The compose entry is
 * deleted only after all of that completes without error.
 */
package com.vallelix.usecase

import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.vallelix.api.webservice.MessageService
import com.vallelix.module.data.model.api.request.EditedMessageRequest
import com.vallelix.module.data.model.api.request.MessageAttachmentRequest
import com.vallelix.module.data.model.api.request.MessageRecipientRequest
import com.vallelix.module.data.model.api.request.NewMessageRequest
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.ComposeMessageModel
import com.vallelix.module.data.model.domain.EmbedUrlModel
import com.vallelix.module.data.model.domain.FileModel
import com.vallelix.module.data.model.domain.HasAttachmentsModel
import com.vallelix.module.data.model.domain.HasUploadsModel
import com.vallelix.module.data.model.domain.ImageModel
import com.vallelix.module.data.model.domain.MentionModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.module.data.model.domain.VideoModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider
import com.vallelix.storage.repository.MessageRepository
import io.reactivex.rxjava3.core.Completable

class SendMessageUseCase(
    private val composeRepository: ComposeRepository,
    private val messageService: MessageService,
    private val messageEmbedProvider: MessageDetailEmbedProvider,
    private val dbHandler: IDBHandler,
    private val getMessageContainerIdsUseCase: GetMessageContainerIdsUseCase,
    private val reactInstanceManager: ReactInstanceManager,
) {
    /**
     * Completes once the message is sent, local state is updated and the compose entry is deleted.
     * An error at any earlier step skips the deletion, so the compose message stays in the
     * repository. isEdit selects updateMessage with the existing eid instead of createMessage.
     */
    @Suppress("CheckResult")
    fun execute(networkEid: String, messageEid: String, isEdit: Boolean): Completable {
        // firstElement takes a single snapshot of the compose message, so changes made to it while
        // the request is in flight are not sent.
        return composeRepository.observeMessageByEid(messageEid)
            .firstElement()
            .flatMapSingle { message ->
                if (!isEdit) {
                    // A COMMENT puts its first recipient into parentEid and leaves recipient null,
                    // while every other type does the opposite. An UPDATE is sent with isDraft set
                    // to true.
                    val request = NewMessageRequest(
                        type = message.type.type,
                        body = message.body,
                        isDraft = message.type == MessageModel.Type.UPDATE,
                        embed = collectEmbed(message),
                        mentions = message.mentions.map { it.toLegacy() },
                        attachments = collectAttachments(message),
                        images = collectImages(message),
                        videos = collectVideos(message),
                        files = collectFiles(message),
                        recipient = if (message.type != MessageModel.Type.COMMENT) recipient(message) else null,
                        tags = emptyList(),
                        parentEid = if (message.type == MessageModel.Type.COMMENT) recipient(message) else null,
                    )
                    // The conversation eid is taken from the response data when present. Otherwise
                    // it falls back to the first recipient's eid, which is null when the message
                    // has no recipients.
                    messageService.createMessage(networkEid, request).map {
                        Triple(
                            it.eid,
                            it.data?.conversation?.eid ?: recipient(message)?.eid,
                            message,
                        )
                    }
                } else {
                    // An edit carries only content and attachments, with no type, recipient, tags
                    // or draft flag.
                    val request = EditedMessageRequest(
                        body = message.body,
                        embed = collectEmbed(message),
                        mentions = message.mentions.map { it.toLegacy() },
                        attachments = collectAttachments(message),
                        images = collectImages(message),
                        videos = collectVideos(message),
                        files = collectFiles(message),
                    )
                    // An edit keeps its existing eid. The server answers without a conversation,
                    // so the recipient stands in for it, as for a new message.
                    messageService.updateMessage(networkEid, messageEid, request)
                        .toSingleDefault(Triple(messageEid, recipient(message)?.eid, message))
                }
            }
            .flatMapCompletable { (messageId, realConversationEid, message) ->
                fetchNewMessage(messageId, realConversationEid, message, networkEid)
            }
            .andThen(Completable.fromCallable { composeRepository.deleteMessage(messageEid) })
    }

    /**
     * Chooses what to do after the server accepts the message, based on the compose message's
     * type; PRIVATE is the only type handled differently.
     */
    private fun fetchNewMessage(
        messageId: String,
        realConversationEid: String?,
        message: ComposeMessageModel,
        networkEid: String,
    ) =
        when (message.type) {
            MessageModel.Type.PRIVATE,
                -> {
                // The throw runs while the Completable is being built inside flatMapCompletable,
                // so it surfaces as an error of the chain and the compose entry is not deleted. A
                // private message is neither fetched nor stored locally here.
                realConversationEid ?: throw Exception("non-null real conversationEid expected for a private message")
                Completable.fromCallable {
                    notifyPrivateMessagePosted(messageId, realConversationEid, message.body, message.otherUserEid)
                }
            }
            else -> {
                // Fetches the whole message with the full embed set, then stores it in the
                // database under every container id that getMessageContainerIdsUseCase returns for
                // it. The database write runs only after the fetch succeeds.
                val embed = messageEmbedProvider.getEmbed(0, MessageRepository.MessageEmbedFlag.FULL_MESSAGE)
                messageService.getMessage(networkEid, messageId, embed).flatMapCompletable {
                    Completable.fromCallable {
                        val messageContainerIds = getMessageContainerIdsUseCase.execute(it, networkEid)
                        dbHandler.addMessage(it, *messageContainerIds)
                    }
                }
            }
        }

    /**
     * When there is no current React context, the safe calls drop the event without an error. The
     * JavaScript listener for privateMessagePosted receives the message, conversation and other
     * user ids along with the body.
     */
    private fun notifyPrivateMessagePosted(messageEid: String, conversationEid: String, body: String, otherUserEid: String) {
        val params = WritableNativeMap().apply {
            putString("messageId", messageEid)
            putString("conversationId", conversationEid)
            putString("body", body)
            putString("userId", otherUserEid)
        }
        reactInstanceManager.currentReactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("privateMessagePosted", params)
    }

    /**
     * Copies a mention's position and eid into the response shape the request types expect,
     * turning its type into the type's string value.
     */
    private fun MentionModel.toLegacy(): MessageResponse.Mention =
        MessageResponse.Mention(
            eid = eid,
            type = type.type,
            length = length,
            start = start,
        )

    /**
     * Only embedded-URL attachments become embeds, with the url written both into the metadata and
     * at the top level. A message with no such attachment yields an empty list.
     */
    private fun collectEmbed(message: HasAttachmentsModel): List<MessageResponse.Embed> =
        message.attachments
            .filterIsInstance<EmbedUrlModel>()
            .map {
                MessageResponse.Embed(
                    eid = it.eid,
                    metadata = MessageResponse.Embed.Metadata(
                        provider_url = it.providerUrl,
                        description = it.description,
                        title = it.title,
                        url = it.url,
                        thumbnail_url = it.thumbnailUrl,
                        embedType = it.urlType,
                        thumbnail_width = it.thumbnailWidth,
                        thumbnail_height = it.thumbnailHeight,
                    ),
                    url = it.url,
                )
            }

    /**
     * An UPDATE sends nothing here, because its media go through the typed lists instead. For
     * other types, an attachment list of [embed e1, image i1] with uploads [finished u1, still
     * uploading u2] yields [i1, u1], since unfinished uploads are left out whatever their type.
     */
    private fun <T> collectAttachments(message: T): List<MessageAttachmentRequest> where T : HasAttachmentsModel, T : HasUploadsModel =
        when (message.type) {
            MessageModel.Type.UPDATE,
                -> emptyList()
            else -> {
                // Embedded URLs are sent as embeds, not as attachments
                val skippedIdentifiers = mutableSetOf<String>()
                message.attachments
                    .filterIsInstance<EmbedUrlModel>()
                    .forEach { skippedIdentifiers.add(it.eid) }
                message.attachments
                    .filter { it.eid !in skippedIdentifiers }
                    .map { MessageAttachmentRequest(it.eid) } +
                message.uploads
                    .map { it.state }
                    .filterIsInstance<UploadModel.State.Finished>()
                    .map { MessageAttachmentRequest(it.uploadEid) }
            }
        }

    /**
     * Only an UPDATE splits media by kind; every other type sends its media through
     * collectAttachments and gets an empty list here. Existing images are kept, and an upload
     * counts only when it is tagged image and Finished.
     */
    private fun <T> collectImages(message: T): List<MessageAttachmentRequest> where T : HasAttachmentsModel, T : HasUploadsModel =
        when (message.type) {
            MessageModel.Type.UPDATE,
                -> {
                message.attachments
                    .filterIsInstance<ImageModel>()
                    .map { MessageAttachmentRequest(it.eid) } +
                message.uploads
                    .filter { it.uploadType == "image" }
                    .map { it.state }
                    .filterIsInstance<UploadModel.State.Finished>()
                    .map { MessageAttachmentRequest(it.uploadEid) }
            }
            else -> emptyList()
        }

    /**
     * Follows the same rule as collectImages, applied to existing videos and to finished uploads
     * tagged video.
     */
    private fun <T> collectVideos(message: T): List<MessageAttachmentRequest> where T : HasAttachmentsModel, T : HasUploadsModel =
        when (message.type) {
            MessageModel.Type.UPDATE,
                -> {
                message.attachments
                    .filterIsInstance<VideoModel>()
                    .map { MessageAttachmentRequest(it.eid) } +
                message.uploads
                    .filter { it.uploadType == "video" }
                    .map { it.state }
                    .filterIsInstance<UploadModel.State.Finished>()
                    .map { MessageAttachmentRequest(it.uploadEid) }
            }
            else -> emptyList()
        }

    private fun <T> collectFiles(message: T): List<MessageAttachmentRequest> where T : HasAttachmentsModel, T : HasUploadsModel =
        when (message.type) {
            MessageModel.Type.UPDATE,
                -> {
                message.attachments
                    .filterIsInstance<FileModel>()
                    .map { MessageAttachmentRequest(it.eid) } +
                message.uploads
                    .filter { it.uploadType == null || it.uploadType == "file" }
                    .map { it.state }
                    .filterIsInstance<UploadModel.State.Finished>()
                    .map { MessageAttachmentRequest(it.uploadEid) }
            }
            else -> emptyList()
        }

    /**
     * Only the first recipient is used, and any others are ignored. Returns null when the list is
     * empty, which leaves both recipient and parentEid null in a new-message request.
     */
    private fun recipient(message: ComposeMessageModel): MessageRecipientRequest? =
        message.recipients.firstOrNull()?.let {
            MessageRecipientRequest(
                eid = it.eid,
                type = it.type.type,
            )
        }
}
