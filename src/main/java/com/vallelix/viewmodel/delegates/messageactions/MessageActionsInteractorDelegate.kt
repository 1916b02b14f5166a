/*
 * Turns the message screen's stream of actions into a stream of results. actionProcessor moves
 * incoming actions onto the IO scheduler and shares them. It splits them by action subtype into
 * one transformer per kind and merges every output back into a single result stream. Each
 * transformer calls a use case or repository and maps the outcome to a result, a navigation target
 * or an Error item, so a failed call ends only that inner stream. Ten processors use a switch
 * variant, so a newer action of the same kind cancels the pending one; the flatMap-based ones let
 * calls overlap.
 */
package com.vallelix.viewmodel.delegates.messageactions

import com.gojuno.koptional.toOptional
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.domain.HasPinModel
import com.vallelix.module.data.model.domain.HasRecipientsModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.ui.navigation.CloseScreen
import com.vallelix.ui.navigation.FileDownload
import com.vallelix.ui.navigation.NavigateToEdit
import com.vallelix.ui.navigation.NavigateToGroup
import com.vallelix.ui.navigation.NavigateToRecipients
import com.vallelix.ui.navigation.NavigateToUser
import com.vallelix.ui.navigation.NavigateToUserFailed
import com.vallelix.ui.navigation.PermissionNeeded
import com.vallelix.usecase.AllowCommentsForMessageUseCaseRx
import com.vallelix.usecase.DeleteMessageUseCaseRx
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.GetNavigationFromUrlAndDownloadFileUseCase
import com.vallelix.usecase.LikeMessageUseCaseRx
import com.vallelix.usecase.LockMessageUseCaseRx
import com.vallelix.usecase.PinMessageUseCase
import com.vallelix.usecase.ReportInappropriateContentUseCase
import com.vallelix.usecase.ReportUserUseCase
import com.vallelix.usecase.SubscribeToMessageUseCaseRx
import com.vallelix.usecase.TranslateMessageUseCase
import com.vallelix.usecase.UnpinMessageUseCase
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.Event
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult.MessageReported
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult.Navigation
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult.PinFinished
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult.RequestStoragePermission
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult.UserReported
import com.vallelix.viewmodel.rx.InteractorDelegate

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

/**
 * Holds only injected collaborators and the processor fields built from them, with no mutable
 * state, so the same transformers serve every subscription to actionProcessor.
 */
class MessageActionsInteractorDelegate(
    private val downloadFileUseCase: DownloadFileRxUseCase,
    private val messageRepository: MessageRepository,
    private val pinMessageUseCase: PinMessageUseCase,
    private val unpinMessageUseCase: UnpinMessageUseCase,
    private val lockMessageUseCaseRx: LockMessageUseCaseRx,
    private val likeMessageUseCase: LikeMessageUseCaseRx,
    private val allowCommentsForMessageUseCase: AllowCommentsForMessageUseCaseRx,
    private val subscribeToMessageUseCase: SubscribeToMessageUseCaseRx,
    private val deleteMessageUseCaseRx: DeleteMessageUseCaseRx,
    private val translateMessageUseCase: TranslateMessageUseCase,
    private val reportInappropriateContentUseCase: ReportInappropriateContentUseCase,
    private val reportUserUseCase: ReportUserUseCase,
    private val messageTranslationRepository: MessageTranslationRepository,
    private val getNavigationFromUrlAndDownloadFileUseCase: GetNavigationFromUrlAndDownloadFileUseCase,
    private val analyticsWrapper: AnalyticsWrapper,
    @IoScheduler private val ioScheduler: Scheduler
) : InteractorDelegate<MessageDetailAction, MessageDetailResult> {

    /**
     * switchMap drops the previous subscribe call when a new ChangeSubscribe arrives, so after
     * quick toggles only the latest call can report. Through asProcessor, success emits no item
     * and failure emits one Error.
     */
    private val subscribeProcessor =
        ObservableTransformer<MessageDetailAction.ChangeSubscribe, MessageDetailResult> { action ->
            action.switchMap {
                subscribeToMessageUseCase.execute(
                    it.networkEid,
                    it.messageEid,
                    it.isSubscribe
                ).asProcessor()
            }
        }

    /**
     * Same shape as the subscribe processor: the latest AllowComments action wins, success emits
     * nothing and a failure becomes an Error item.
     */
    private val allowCommentsProcessor =
        ObservableTransformer<MessageDetailAction.AllowComments, MessageDetailResult> { action ->
            action.switchMap {
                allowCommentsForMessageUseCase.execute(
                    it.networkEid,
                    it.messageEid,
                    it.isCommentable
                ).asProcessor()
            }
        }

    /**
     * Unlike the other toggles, the lock call also gets the message type. The result handling is
     * the same: no item on success, Error on failure.
     */
    private val lockMessageProcessor =
        ObservableTransformer<MessageDetailAction.Lock, MessageDetailResult> { action ->
            action.switchMap {
                lockMessageUseCaseRx.execute(
                    it.networkEid,
                    it.messageEid,
                    it.messageType,
                    it.shouldLock
                )
                    .asProcessor()
            }
        }

    /**
     * The close-screen step is concatenated after the delete completable, so it is emitted only
     * once deletion completes. The onErrorReturn placed after concatWith means a failed delete
     * emits an Error and never closes the screen.
     */
    private val deleteMessageProcessor =
        ObservableTransformer<MessageDetailAction.Delete, MessageDetailResult> { action ->
            action.switchMap {
                deleteMessageUseCaseRx.execute(
                    it.networkEid,
                    it.messageEid,
                    it.messageType
                ).toObservable<MessageDetailResult>()
                    .concatWith(
                        if (it.messageType != MessageModel.Type.COMMENT) {
                            // Deleting any type other than COMMENT leaves the detail screen, for
                            // example by emitting Navigation(CloseScreen) right after the delete
                            // finishes.
                            Observable.just(Navigation(CloseScreen))
                        } else {
                            // A deleted comment keeps the user on the current screen, so a
                            // successful comment delete emits no result at all.
                            Observable.empty()
                        }
                    )
                    .onErrorReturn(MessageDetailResult::Error)
            }
        }

    /**
     * Latest like or unlike wins through switchMap; success is silent and failure yields Error.
     */
    private val likeProcessor =
        ObservableTransformer<MessageDetailAction.ChangeLike, MessageDetailResult> { action ->
            action.switchMap {
                likeMessageUseCase.execute(
                    it.networkEid,
                    it.messageEid,
                    it.isLike
                ).asProcessor()
            }
        }

    /**
     * Actions with a null fileUrl are dropped without any result, which is why the later !! cannot
     * throw. flatMap lets several downloads run at once. FileDownloadStarted is appended after the
     * download completable completes, while a failure emits Error instead. There is no subscribeOn
     * here, so the call is subscribed on the ioScheduler thread that actionProcessor delivers
     * actions on.
     */
    private val downloadFileProcessor =
        ObservableTransformer<MessageDetailAction.DownloadFile, MessageDetailResult> { action ->
            action.filter { it.fileUrl != null }
                .flatMap { intent ->
                    downloadFileUseCase.execute(
                        intent.fileUrl!!,
                        intent.fileName,
                        intent.mimeType,
                        intent.networkEid
                    )
                        .toObservable<MessageDetailResult>()
                        .concatWith(MessageDetailResult.FileDownloadStarted)
                        .onErrorReturn(MessageDetailResult::Error)
                }
        }

    /**
     * Reads the stored message once and picks a navigation target from its recipients. An action
     * yields no result when the message is absent, when it lacks recipients, or when no branch
     * matches. The when result is wrapped in an Optional and then filtered, because RxJava's map
     * may not return null.
     */
    private val openRecipientsProcessor =
        ObservableTransformer<MessageDetailAction.OpenRecipients, MessageDetailResult> { action ->
            action.flatMapMaybe {
                // firstElement takes only the current snapshot, so later changes to the message do
                // not trigger new navigation for this action.
                messageRepository.observeByEid(it.messageEid)
                    .firstElement()
                    .filterSome()
                    .filter { message ->
                        message is HasRecipientsModel
                    }
                    .map { message ->
                        message as HasRecipientsModel
                        val recipients = message.recipients

                        when {
                            recipients.isEmpty() -> {
                                null
                            }

                            // Any count above one opens the recipients list, whatever the
                            // recipient types. For example, two user recipients give
                            // NavigateToRecipients with the message eid.
                            recipients.size > 1 -> {
                                Navigation(NavigateToRecipients(message.eid))
                            }

                            // From here on there is exactly one recipient, so first() is that
                            // recipient.
                            recipients.first().type == RecipientModel.Type.GROUP -> {
                                Navigation(NavigateToGroup(recipients.first().eid))
                            }

                            recipients.first().type == RecipientModel.Type.USER -> {
                                // A single USER recipient whose state is ANONYMIZED does not open
                                // a profile. It yields NavigateToUserFailed(UserAnonymized).
                                if (recipients.first().userState != UserModel.UserState.ANONYMIZED) {
                                    Navigation(NavigateToUser(recipients.first().eid))
                                } else {
                                    Navigation(NavigateToUserFailed(ReasonNavigateFailed.UserAnonymized))
                                }
                            }

                            else -> {
                                // A single recipient of another type produces null, which
                                // filterSome then drops.
                                null
                            }
                        }.toOptional()
                    }.filterSome()
            }
        }

    /**
     * Pins the message, then reads it once to log an analytics event. The emitted success carries
     * the chosenDate and messageType from the intent, not from the stored message, hence
     * "optimistic". If the stored Optional is empty, the read completes without a value, so
     * logging is skipped and the result is still success. Any error, from the pin call or the
     * read, becomes PinFail.
     */
    private val pinMessageProcessor =
        ObservableTransformer<MessageDetailAction.PinMessage, MessageDetailResult> { action ->
            action.switchMapSingle { intent ->
                pinMessageUseCase.execute(
                    intent.messageEid,
                    intent.networkEid,
                    intent.chosenDate
                ).andThen(
                    messageRepository.observeByEid(intent.messageEid).firstOrError().filterSome()
                        .doOnSuccess {
                            // Missing data has fallbacks: a message without recipients logs a
                            // count of 0, and one without a pin date logs a blank duration. For
                            // example, a message with 3 recipients and no pinnedUntil logs "3" and
                            // a blank value.
                            analyticsWrapper.logEvent(
                                Event.SimpleEvent(
                                    name = "Pinned item",
                                    params = mapOf(
                                        "Item type" to it.type.toString(),
                                        "Amount of pinned recipients" to ((it as? HasRecipientsModel)?.numRecipients
                                            ?: 0).toString(),
                                        "Pin duration" to ((it as? HasPinModel)?.pinnedUntil?.toString()
                                            ?: "")
                                    )
                                )
                            )
                        }
                        .ignoreElement()
                )
                    .subscribeOn(ioScheduler)
                    .toSingleDefault<MessageDetailResult>(
                        PinFinished(
                            PinResult.PinOptimisticSuccess(
                                intent.chosenDate,
                                intent.messageType
                            )
                        )
                    )
                    .onErrorReturnItem(PinFinished(PinResult.PinFail))
            }
        }

    /**
     * Unpinning does no follow-up read. Completion maps straight to UnpinOptimisticSuccess and any
     * error to UnpinFail, and a newer UnpinMessage cancels a pending one.
     */
    private val unpinMessageProcessor =
        ObservableTransformer<MessageDetailAction.UnpinMessage, MessageDetailResult> { action ->
            action.switchMapSingle { intent ->
                unpinMessageUseCase.execute(
                    intent.messageEid,
                    intent.networkEid
                )
                    .subscribeOn(ioScheduler)
                    .toSingleDefault<MessageDetailResult>(PinFinished(PinResult.UnpinOptimisticSuccess))
                    .onErrorReturnItem(PinFinished(PinResult.UnpinFail))
            }
        }

    /**
     * The translation value is discarded with ignoreElement, so this processor reports only
     * failures, as Error items.
     */
    private val translateMessageProcessor =
        ObservableTransformer<MessageDetailAction.TranslateMessage, MessageDetailResult> { action ->
            action.switchMap { intent ->
                translateMessageUseCase.execute(
                    intent.networkEid,
                    intent.messageEid
                ).ignoreElement().asProcessor()
            }
        }

    /**
     * fromCallable defers the synchronous repository call until subscription, so it runs on
     * ioScheduler through asProcessor and a thrown exception becomes an Error item. flatMap means
     * overlapping removals are not cancelled.
     */
    private val removeTranslationProcessor =
        ObservableTransformer<MessageDetailAction.RemoveTranslation, MessageDetailResult> { action ->
            action.flatMap { intent ->
                Completable.fromCallable {
                    messageTranslationRepository.remove(intent.messageEid)
                }.asProcessor()
            }
        }

    /**
     * Pure mapping with no IO. The action is destructured by its first two components into the
     * edit target.
     */
    private val openEditComposeProcessor =
        ObservableTransformer<MessageDetailAction.OpenEditComposeMessage, MessageDetailResult> { action ->
            action.map { (type, messageEid) ->
                Navigation(NavigateToEdit(type, messageEid))
            }
        }

    /**
     * Success emits MessageReported and failure emits Error. With no subscribeOn, the call is
     * subscribed on the ioScheduler thread that delivers the action.
     */
    private val reportMessageProcessor =
        ObservableTransformer<MessageDetailAction.ReportMessage, MessageDetailResult> { action ->
            action.switchMap { intent ->
                reportInappropriateContentUseCase.execute(
                    intent.networkEid,
                    intent.messageEid
                ).toSingleDefault<MessageDetailResult>(MessageReported).onErrorReturn { MessageDetailResult.Error(it) }
                    .toObservable()
            }
        }

    /**
     * Mirrors the message report, but calls the use case's executeRx with the reported user's eid
     * and emits UserReported on success.
     */
    private val reportUserProcessor =
        ObservableTransformer<MessageDetailAction.ReportUser, MessageDetailResult> { action ->
            action.switchMap { intent ->
                reportUserUseCase.executeRx(
                    intent.networkEid,
                    intent.userEid
                ).toSingleDefault<MessageDetailResult>(UserReported)
                    .onErrorReturn { MessageDetailResult.Error(it) }
                    .toObservable()
            }
        }

    /**
     * The use case turns a clicked URL into navigation targets, and each target is mapped to
     * results. Any other target is passed through as a plain Navigation result. The trailing
     * onErrorReturn covers errors from both URL resolution and the file download.
     */
    private val handleUrlClickProcessor =
        ObservableTransformer<MessageDetailAction.HandleUrlClick, MessageDetailResult> { action ->
            action.flatMap { click ->
                getNavigationFromUrlAndDownloadFileUseCase.execute(click.url)
                    .flatMap {
                        when (it) {
                            is FileDownload -> {
                                // A FileDownload target starts the same download use case as
                                // DownloadFile actions. FileDownloadStarted follows completion.
                                downloadFileUseCase.execute(
                                    it.fileModel.fileUrl!!,
                                    it.fileModel.name,
                                    it.fileModel.mimeType,
                                    it.networkEid
                                )
                                    .toObservable<MessageDetailResult>()
                                    .concatWith(MessageDetailResult.FileDownloadStarted)
                            }

                            // PermissionNeeded is matched by equality, not by type, and becomes a
                            // request for storage permission instead of navigation.
                            PermissionNeeded -> {
                                Observable.just(RequestStoragePermission)
                            }

                            else -> {
                                Observable.just(Navigation(it))
                            }
                        }
                    }
                    .onErrorReturn { MessageDetailResult.Error(it) }
            }
        }

    /**
     * observeOn moves all processing onto ioScheduler. publish shares one upstream subscription
     * among the fifteen ofType branches, so each action reaches only the branch matching its
     * class. Any action subtype not listed is ignored.
     */
    override fun actionProcessor(): ObservableTransformer<in MessageDetailAction, out MessageDetailResult> =
        ObservableTransformer { action ->
            action.observeOn(ioScheduler)
                .publish {
                    // merge interleaves results in the order the processors emit them, not the
                    // order the actions arrived.
                    Observable.merge(
                        listOf(
                            it.ofType(MessageDetailAction.Lock::class.java).compose(lockMessageProcessor),
                            it.ofType(MessageDetailAction.ChangeSubscribe::class.java).compose(subscribeProcessor),
                            it.ofType(MessageDetailAction.Delete::class.java).compose(deleteMessageProcessor),
                            it.ofType(MessageDetailAction.AllowComments::class.java).compose(allowCommentsProcessor),
                            it.ofType(MessageDetailAction.ChangeLike::class.java).compose(likeProcessor),
                            it.ofType(MessageDetailAction.DownloadFile::class.java).compose(downloadFileProcessor),
                            it.ofType(MessageDetailAction.PinMessage::class.java).compose(pinMessageProcessor),
                            it.ofType(MessageDetailAction.UnpinMessage::class.java).compose(unpinMessageProcessor),
                            it.ofType(MessageDetailAction.TranslateMessage::class.java).compose(translateMessageProcessor),
                            it.ofType(MessageDetailAction.RemoveTranslation::class.java).compose(removeTranslationProcessor),
                            it.ofType(MessageDetailAction.OpenEditComposeMessage::class.java).compose(openEditComposeProcessor),
                            it.ofType(MessageDetailAction.OpenRecipients::class.java).compose(openRecipientsProcessor),
                            it.ofType(MessageDetailAction.ReportMessage::class.java).compose(reportMessageProcessor),
                            it.ofType(MessageDetailAction.ReportUser::class.java).compose(reportUserProcessor),
                            it.ofType(MessageDetailAction.HandleUrlClick::class.java).compose(handleUrlClickProcessor)
                        )
                    )
                }
        }

    /**
     * Shared tail for Completable-based calls. The call subscribes on ioScheduler, and completion
     * produces no item. An error becomes one Error item followed by completion, so only the inner
     * stream ends and later actions are still processed.
     */
    private fun Completable.asProcessor() = subscribeOn(ioScheduler)
        .toObservable<MessageDetailResult>()
        .onErrorReturn(MessageDetailResult::Error)
}
