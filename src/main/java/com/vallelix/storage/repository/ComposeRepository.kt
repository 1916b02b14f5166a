/*
 * Holds in-memory drafts of messages being composed, split into five per-aspect maps keyed by
 * message id, each wrapped in a BehaviorSubject. observeById first seeds all five maps from
 * memory, the database or a blank message, then observeMessageByEid combines the per-id entries
 * with upload state into one compose model. Mutators change one map in place and re-emit that same
 * map, so only that aspect's stream can yield a new combined value. Calls on an id that was never
 * seeded return without effect, and deleteMessage removes entries without re-emitting.
 */
package com.vallelix.storage.repository

import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.extensions.emptyToNull
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.domain.ComposeMessageModel
import com.vallelix.module.data.model.domain.EmbedUrlModel
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.HasAttachmentsModel
import com.vallelix.module.data.model.domain.HasAttachmentsModelImpl
import com.vallelix.module.data.model.domain.HasBodyModel
import com.vallelix.module.data.model.domain.HasBodyModelImpl
import com.vallelix.module.data.model.domain.HasConversationModel
import com.vallelix.module.data.model.domain.HasConversationModelImpl
import com.vallelix.module.data.model.domain.HasRecipientsModel
import com.vallelix.module.data.model.domain.HasRecipientsModelImpl
import com.vallelix.module.data.model.domain.HasUploadsModelImpl
import com.vallelix.module.data.model.domain.LegacyHasAttachmentsModel
import com.vallelix.module.data.model.domain.LegacyHasBodyModel
import com.vallelix.module.data.model.domain.LegacyHasRecipientsModel
import com.vallelix.module.data.model.domain.LegacyMessageModel
import com.vallelix.module.data.model.domain.MentionModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.uploader.UploadRepository
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

class ComposeRepository(
    @IoScheduler private val ioScheduler: Scheduler,
    private val uploadRepository: UploadRepository,
    private val dbHandler: IDBHandler
) {
    /**
     * The maps are mutated in place and pushed again; since the emitted instance is always the
     * same, change detection happens on the per-id entry in observeMessageByEid, not on the map
     * itself.
     */
    private val messageStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, MessageModel>())
    private val recipientsStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, HasRecipientsModel>())
    private val attachmentsStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, HasAttachmentsModel>())
    private val bodyStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, HasBodyModel>())
    private val conversationStorage = BehaviorSubject.createDefault(ConcurrentHashMap<String, HasConversationModel>())

    fun observeById(messageId: String, messageType: MessageModel.Type, conversationEid: String, conversationRef: String?): Observable<ComposeMessageModel> {
        // Seeding must finish before the storage streams are subscribed, otherwise filterSome
        // would drop the missing entries and combineLatest would never fire.
        return initialiseStorage(messageId, messageType, conversationEid, conversationRef)
            .andThen(observeMessageByEid(messageId))
            .observeOn(ioScheduler)
    }

    fun observeMessageByEid(messageId: String): Observable<ComposeMessageModel> {
        // Each aspect stream yields only when its entry exists and differs from the previous one;
        // combineLatest emits nothing until all six streams have produced a value, so an unseeded
        // id stays silent.
        val messageObservable = messageStorage.map { it[messageId].toOptional() }.filterSome().distinctUntilChanged()
        val recipientsObservable = recipientsStorage.map { it[messageId].toOptional() }.filterSome().distinctUntilChanged()
        val attachmentsObservable = attachmentsStorage.map { it[messageId].toOptional() }.filterSome().distinctUntilChanged()
        val bodyObservable = bodyStorage.map { it[messageId].toOptional() }.filterSome().distinctUntilChanged()
        val conversationObservable = conversationStorage.map { it[messageId].toOptional() }.filterSome().distinctUntilChanged()
        val uploadsObservable = uploadRepository.observeUploadByMessageId(messageId)

        return Observable.combineLatest(
            messageObservable,
            recipientsObservable,
            attachmentsObservable,
            bodyObservable,
            conversationObservable,
            uploadsObservable
        ) { message, recipients, attachments, body, conversation, uploads ->
            ComposeMessageModel(
                message,
                body,
                recipients,
                attachments,
                conversation,
                HasUploadsModelImpl(message, uploads)
            )
        }
    }

    /**
     * Removes entries without calling onNext, so current subscribers get no new emission; later
     * pushes find no entry for this id and are filtered out.
     */
    fun deleteMessage(messageEid: String) {
        messageStorage.value?.remove(messageEid)
        recipientsStorage.value?.remove(messageEid)
        attachmentsStorage.value?.remove(messageEid)
        bodyStorage.value?.remove(messageEid)
        conversationStorage.value?.remove(messageEid)
        uploadRepository.clearUploads(messageEid)
    }

    fun addUrlMeta(messageEid: String, meta: EmbedUrlModel) {
        val storage = attachmentsStorage.value!!
        val message = storage[messageEid] ?: return
        // Keeps at most one embed: any existing EmbedUrlModel is dropped before the new one is
        // appended, e.g. [file, embedA] plus embedB gives [file, embedB].
        val updatedAttachments = message.attachments.filterNot { it is EmbedUrlModel } + meta
        storage[messageEid] = HasAttachmentsModelImpl(message, updatedAttachments)
        attachmentsStorage.onNext(storage)
    }

    fun saveRecipient(messageEid: String, group: GroupModel?) {
        // A null group is ignored; otherwise the avatar falls back to the default emblem when the
        // group's thumbnail is empty.
        group ?: return
        val recipient = RecipientModel(
            eid = group.eid,
            type = RecipientModel.Type.GROUP,
            name = group.name,
            avatarUrl = group.emblemThumbnailUrl.emptyToNull() ?: group.defaultEmblemThumbnailUrl
        )
        saveRecipient(messageEid, recipient)
    }

    fun saveRecipient(messageEid: String, user: UserModel) {
        val recipient = RecipientModel(
            eid = user.eid,
            type = RecipientModel.Type.USER,
            name = user.name.fullName,
            avatarUrl = user.avatarUrl
        )
        saveRecipient(messageEid, recipient)
    }

    fun saveRecipient(messageEid: String, recipient: RecipientModel) {
        val storage = recipientsStorage.value!!
        val message = storage[messageEid] ?: return
        // Replaces the whole recipient list with the single new recipient, while carrying over
        // numRecipients from the stored entry.
        val updatedRecipients = listOf(recipient)

        storage[messageEid] = HasRecipientsModelImpl(message, message.numRecipients, updatedRecipients)
        recipientsStorage.onNext(storage)
    }

    fun deleteUrlMeta(messageEid: String, metaEid: String) {
        // Embeds are stored as attachments, so deleting one by eid goes through the same path.
        deleteAttachment(messageEid, metaEid)
    }

    fun deleteAttachment(messageEid: String, attachmentId: String) {
        val storage = attachmentsStorage.value!!
        val message = storage[messageEid] ?: return
        // Removes every attachment whose eid matches; an unknown attachment id leaves the list as
        // it was but still calls onNext.
        val updatedAttachments = message.attachments.filterNot { it.eid == attachmentId }
        storage[messageEid] = HasAttachmentsModelImpl(message, updatedAttachments)
        attachmentsStorage.onNext(storage)
    }

    fun updateBody(messageEid: String, text: String, mentions: List<MentionModel>) {
        val storage = bodyStorage.value!!
        val message = storage[messageEid] ?: return
        // No-op when the message was never seeded; otherwise text and mentions are replaced
        // together.
        storage[messageEid] = HasBodyModelImpl(message, text, mentions)
        bodyStorage.onNext(storage)
    }

    private fun initialiseStorage(
        messageId: String,
        type: MessageModel.Type,
        conversationEid: String,
        conversationRef: String?
    ): Completable {
        // An entry already in memory wins, so reopening a draft keeps its in-memory edits;
        // otherwise the database copy is used, or a blank message of the requested type when the
        // database has none.
        return Maybe.fromCallable { messageStorage.value!![messageId] }.switchIfEmpty(
            Maybe.fromCallable { dbHandler.getMessage(messageId) }
                .defaultIfEmpty(
                    MessageResponse(
                        eid = messageId,
                        body = "",
                        type = type.type
                    )
                )
                .doOnSuccess { message ->
                    recipientsStorage.value!![messageId] = LegacyHasRecipientsModel(message)
                    attachmentsStorage.value!![messageId] = LegacyHasAttachmentsModel(message)
                    bodyStorage.value!![messageId] = LegacyHasBodyModel(message)
                    conversationStorage.value!![messageId] = HasConversationModelImpl(conversationRef)
                    // Writes go straight into the maps without onNext; this is enough because
                    // observeMessageByEid subscribes afterwards and the BehaviorSubjects replay
                    // the same map instances.
                    messageStorage.value!![messageId] = LegacyMessageModel(message)
                }
                .map { LegacyMessageModel(it) }
        ).ignoreElement()
    }
}
