/*
 * Turns the screen's stream of comment-list actions into a stream of results. actionProcessor
 * moves actions onto the IO scheduler, shares them once, sends each action type to its own
 * transformer and merges every transformer's output into one stream. Two pieces of state are
 * shared between branches: the parent message's restriction state, and the set of expanded comment
 * ids. The restriction state is written by the locked-state branch and read by the data and load
 * branches. A SubscribeForData action must arrive first, because until it does no restriction
 * state is pushed, so neither CommentsLoaded nor any comment fetch is produced.
 */
package com.vallelix.viewmodel.comments

import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RestrictableModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.ui.navigation.FileDownload
import com.vallelix.ui.navigation.PermissionNeeded
import com.vallelix.usecase.DeleteMessageUseCaseRx
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.GetCommentsUseCaseRx
import com.vallelix.usecase.GetNavigationFromUrlAndDownloadFileUseCase
import com.vallelix.usecase.GetUserUseCase
import com.vallelix.usecase.LikeMessageUseCaseRx
import com.vallelix.usecase.LoadCommentsWithTranslationUseCase
import com.vallelix.usecase.ReportInappropriateContentUseCase
import com.vallelix.usecase.ReportUserUseCase
import com.vallelix.usecase.TranslateMessageUseCase
import com.vallelix.usecase.comments.InitComposeCommentsUseCaseRx
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.comments.CommentsListAction.DeleteComment
import com.vallelix.viewmodel.comments.CommentsListAction.DownloadFile
import com.vallelix.viewmodel.comments.CommentsListAction.ExpandComment
import com.vallelix.viewmodel.comments.CommentsListAction.HandleUrlClick
import com.vallelix.viewmodel.comments.CommentsListAction.LoadData
import com.vallelix.viewmodel.comments.CommentsListAction.NavigateToAuthor
import com.vallelix.viewmodel.comments.CommentsListAction.OpenComposeComment
import com.vallelix.viewmodel.comments.CommentsListAction.RemoveTranslation
import com.vallelix.viewmodel.comments.CommentsListAction.ReportMessage
import com.vallelix.viewmodel.comments.CommentsListAction.ReportUser
import com.vallelix.viewmodel.comments.CommentsListAction.SubscribeForData
import com.vallelix.viewmodel.comments.CommentsListAction.ToggleLike
import com.vallelix.viewmodel.comments.CommentsListAction.TranslateComment
import com.vallelix.viewmodel.comments.CommentsListResult.BlockNavigateToAnonymizedAuthor
import com.vallelix.viewmodel.comments.CommentsListResult.CommentsLoaded
import com.vallelix.viewmodel.comments.CommentsListResult.ComposeComment
import com.vallelix.viewmodel.comments.CommentsListResult.Error
import com.vallelix.viewmodel.comments.CommentsListResult.FileDownloadStarted
import com.vallelix.viewmodel.comments.CommentsListResult.HasMoreChanged
import com.vallelix.viewmodel.comments.CommentsListResult.LoadingFailed
import com.vallelix.viewmodel.comments.CommentsListResult.LoadingFinished
import com.vallelix.viewmodel.comments.CommentsListResult.LoadingStarted
import com.vallelix.viewmodel.comments.CommentsListResult.MessageReported
import com.vallelix.viewmodel.comments.CommentsListResult.Navigation
import com.vallelix.viewmodel.comments.CommentsListResult.RequestStoragePermission
import com.vallelix.viewmodel.comments.CommentsListResult.UserReported
import com.vallelix.viewmodel.rx.Interactor

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Holds no list data of its own; comments, translations and network state come from the injected
 * use cases and repositories, and this class only combines them with the two local pieces of state
 * below.
 */
class CommentsListInteractor(
    private val getCommentsUseCaseRx: GetCommentsUseCaseRx,
    private val getUserUseCase: GetUserUseCase,
    private val messageRepository: MessageRepository,
    private val likeMessageUseCase: LikeMessageUseCaseRx,
    private val deleteMessageUseCaseRx: DeleteMessageUseCaseRx,
    private val downloadFileUseCase: DownloadFileRxUseCase,
    private val initComposeCommentsUseCaseRx: InitComposeCommentsUseCaseRx,
    private val networkRepositoryRx: NetworkRepositoryRx,
    private val translateMessageUseCase: TranslateMessageUseCase,
    private val messageTranslationRepository: MessageTranslationRepository,
    private val loadCommentsWithTranslationUseCase: LoadCommentsWithTranslationUseCase,
    private val reportInappropriateContentUseCase: ReportInappropriateContentUseCase,
    private val reportUserUseCase: ReportUserUseCase,
    private val getNavigationFromUrlAndDownloadFileUseCase: GetNavigationFromUrlAndDownloadFileUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<CommentsListAction, CommentsListResult> {

    /**
     * Backed by a ConcurrentHashMap because ids are added on IO scheduler threads while the data
     * branch reads the set. In this class ids are only added, never removed, so a comment stays
     * expanded for the interactor's lifetime.
     */
    private val expandedCommentsSet = Collections.newSetFromMap<String>(ConcurrentHashMap())
    /**
     * Seeded with Unit so the combineLatest in subscribeToDataProcessor gets its fourth source at
     * once. Each later onNext makes that combineLatest emit again with the current set.
     */
    private val expandedCommentsTrigger = BehaviorSubject.createDefault(Unit)
    private val lockedStateSubject = BehaviorSubject.create<Optional<RestrictableModel.State>>()

    /**
     * publish subscribes upstream once and hands the same actions to every ofType branch. This
     * matters because SubscribeForData drives two branches, and those branches must see the same
     * emission.
     */
    override fun actionProcessor(): ObservableTransformer<in CommentsListAction, out CommentsListResult> =
        ObservableTransformer { actions ->
            actions
                .observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(SubscribeForData::class.java).compose(subscribeToDataProcessor),
                            shared.ofType(SubscribeForData::class.java).compose(subscribeToLockedStateProcessor),
                            shared.ofType(LoadData::class.java).compose(loadDataProcessor),
                            shared.ofType(ToggleLike::class.java).compose(likeProcessor),
                            shared.ofType(DeleteComment::class.java).compose(deleteMessageProcessor),
                            shared.ofType(DownloadFile::class.java).compose(downloadFileProcessor),
                            shared.ofType(ExpandComment::class.java).compose(expandCommentsProcessor),
                            shared.ofType(OpenComposeComment::class.java).compose(openCommentComposeProcessor),
                            shared.ofType(TranslateComment::class.java).compose(translateMessageProcessor),
                            shared.ofType(RemoveTranslation::class.java).compose(removeTranslationProcessor),
                            shared.ofType(NavigateToAuthor::class.java).compose(navigateToAuthorProcessor),
                            shared.ofType(ReportMessage::class.java).compose(reportMessageProcessor),
                            shared.ofType(ReportUser::class.java).compose(reportUserProcessor),
                            shared.ofType(HandleUrlClick::class.java).compose(handleUrlClickProcessor)
                        )
                    )
                }
        }

    /**
     * switchMap drops the previous subscription when a new SubscribeForData arrives. combineLatest
     * stays silent until all four sources have emitted, then emits CommentsLoaded on any change.
     * toSet() copies the expanded ids, so later additions do not alter a result that was already
     * emitted.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<SubscribeForData, CommentsListResult> { actions ->
            actions.switchMap { action ->
                Observable.combineLatest(
                    lockedStateSubject,
                    loadCommentsWithTranslationUseCase.execute(action.parentEid),
                    networkRepositoryRx.observeActiveNetwork(),
                    expandedCommentsTrigger.map { expandedCommentsSet }
                ) { lockedState, (comments, commentsTranslations), activeNetwork, expandedComments ->
                    CommentsLoaded(lockedState.toNullable(), comments, activeNetwork, expandedComments.toSet(), commentsTranslations)
                }
            }
        }

    /**
     * Emits no results of its own; ignoreElements keeps only the side effect of feeding
     * lockedStateSubject. filterSome drops emissions where the parent message is absent. A message
     * that is not a RestrictableModel, or has no restriction state, becomes None.
     */
    private val subscribeToLockedStateProcessor =
        ObservableTransformer<SubscribeForData, CommentsListResult> { actions ->
            actions
                .switchMap { messageRepository.observeByEid(it.parentEid) }
                .filterSome()
                .map { (it as? RestrictableModel)?.restrictionState.toOptional() }
                .distinctUntilChanged()
                .doOnNext {
                    // distinctUntilChanged upstream means only a real state change reaches here,
                    // which avoids extra CommentsLoaded emissions and extra fetches in
                    // loadDataProcessor.
                    lockedStateSubject.onNext(it)
                }
                .ignoreElements().toObservable()
        }

    /**
     * Each restriction state that passes the filter starts one fetch, because the subject replays
     * its latest value and also sends later changes. A None state passes, and so does a state
     * whose isCommentsDisabled is false. A state with comments disabled is dropped, so no request
     * is made for it. The outer switchMap cancels a pending load when a newer LoadData arrives.
     * The inner switchMap cancels an in-flight fetch when a newer state clears the one-second
     * delay.
     */
    private val loadDataProcessor =
        ObservableTransformer<LoadData, CommentsListResult> { actions ->
            actions.switchMap { action ->
                lockedStateSubject
                    .filter { !(it.toNullable()?.isCommentsDisabled ?: false) }
                    // Wait a second before requesting the comments
                    .delay(1, TimeUnit.SECONDS, ioScheduler)
                    .switchMap {
                        // The fetch result is wrapped as HasMoreChanged, with LoadingStarted
                        // emitted first. A failure becomes LoadingFailed followed by Error instead
                        // of an error signal, so one failed page does not end the LoadData branch
                        // or the merged stream.
                        getCommentsUseCaseRx.execute(action.networkEid, action.parentEid, action.offset)
                            .map<CommentsListResult>(::HasMoreChanged)
                            .toObservable()
                            .startWithItem(LoadingStarted)
                            .onErrorResumeNext {
                                Observable.just(
                                    LoadingFailed,
                                    Error(it)
                                )
                            }
                            .concatWith(LoadingFinished)
                    }
            }
        }

    /**
     * flatMap runs every toggle and cancels none of them, so quick taps on different comments are
     * all sent. On success the branch emits nothing, and a failure emits one Error.
     */
    private val likeProcessor =
        ObservableTransformer<ToggleLike, CommentsListResult> { actions ->
            actions.flatMap { action ->
                likeMessageUseCase
                    .execute(action.networkEid, action.commentEid, action.isLike)
                    .asProcessor()
            }
        }

    /**
     * The message type is fixed to COMMENT. As with likes, success emits no result and a failure
     * emits Error.
     */
    private val deleteMessageProcessor =
        ObservableTransformer<DeleteComment, CommentsListResult> { actions ->
            actions.flatMap { action ->
                deleteMessageUseCaseRx
                    .execute(action.networkEid, action.commentEid, MessageModel.Type.COMMENT)
                    .asProcessor()
            }
        }

    /**
     * Emits no results; the change reaches the screen through the next CommentsLoaded.
     */
    private val expandCommentsProcessor =
        ObservableTransformer<ExpandComment, CommentsListResult> { actions ->
            actions.flatMapCompletable {
                // The set add runs when flatMapCompletable subscribes, which happens on the IO
                // thread that observeOn set up.
                Completable.fromCallable {
                    expandedCommentsSet.add(it.commentEid)
                    // This fires even when the id was already in the set, so a repeated
                    // ExpandComment still re-emits CommentsLoaded with the same set.
                    expandedCommentsTrigger.onNext(Unit)
                }
            }.toObservable()
        }

    /**
     * Actions whose fileUrl is null are dropped without any result. That filter is what makes the
     * non-null assertion inside the flatMap hold. A download failure is turned into an Error
     * result.
     */
    private val downloadFileProcessor =
        ObservableTransformer<DownloadFile, CommentsListResult> { actions ->
            actions
                .filter { it.fileUrl != null }
                .flatMap { data ->
                    downloadFileUseCase.execute(
                        data.fileUrl!!,
                        data.fileName,
                        data.mimeType,
                        data.networkEid
                    )
                        .toObservable<CommentsListResult>()
                        .concatWith(FileDownloadStarted)
                        .onErrorReturn { Error(it) }
                }
        }

    /**
     * flatMapMaybe emits nothing when the compose use case completes empty. The commentEid from
     * the action is carried unchanged into ComposeComment next to the fetched title.
     */
    private val openCommentComposeProcessor =
        ObservableTransformer<OpenComposeComment, CommentsListResult> { actions ->
            actions.flatMapMaybe { (parentEid, commentEid) ->
                initComposeCommentsUseCaseRx.execute(parentEid)
                    .map { ComposeComment(it.composeTitle, commentEid) }
            }
        }

    /**
     * ignoreElement turns the use case result into a Completable so asProcessor can be applied,
     * and a failure reaches the screen as an Error result.
     */
    private val translateMessageProcessor =
        ObservableTransformer<TranslateComment, CommentsListResult> { actions ->
            actions.flatMap {
                // flatMap lets each comment's translation finish. The translation result is
                // discarded; translated text reaches the screen through
                // loadCommentsWithTranslationUseCase in subscribeToDataProcessor.
                translateMessageUseCase.execute(it.networkEid, it.commentEid, it.parentEid)
                    .ignoreElement()
                    .asProcessor()
            }
        }

    private val removeTranslationProcessor =
        ObservableTransformer<RemoveTranslation, CommentsListResult> { actions ->
            actions
                .flatMap {
                    // The removal runs inside fromCallable, so it is deferred until subscription
                    // and then runs on the IO scheduler through asProcessor's subscribeOn.
                    Completable.fromCallable {
                        messageTranslationRepository.remove(it.commentEid)
                    }.asProcessor()
                }
        }

    /**
     * flatMap handles every tap independently. If the user lookup fails, one Error result is
     * emitted for that tap.
     */
    private val navigateToAuthorProcessor =
        ObservableTransformer<NavigateToAuthor, CommentsListResult> { actions ->
            actions.flatMap {
                getUserUseCase.observeUser(it.networkEid, it.authorEid)
                    .map { user -> user.toModel() }
                    .map { user ->
                        if (user.userState == UserModel.UserState.ANONYMIZED) {
                            // An anonymized author gets this blocking result instead of a
                            // navigation target, so the screen never receives that author's eid.
                            BlockNavigateToAnonymizedAuthor
                        } else {
                            CommentsListResult.NavigateToAuthor(user.eid)
                        }
                    }
                    .onErrorReturn { Error(it) }
                    .toObservable()
            }
        }

    /**
     * switchMap cancels a report still in flight when a newer ReportMessage arrives. Completion
     * maps to MessageReported and a failure maps to Error.
     */
    private val reportMessageProcessor =
        ObservableTransformer<ReportMessage, CommentsListResult> { actions ->
            actions.switchMap {
                reportInappropriateContentUseCase.execute(it.networkEid, it.messageEid)
                    .toSingleDefault<CommentsListResult>(MessageReported)
                    .onErrorReturn { Error(it) }
                    .toObservable()
            }
        }

    /**
     * Mirrors reportMessageProcessor: a newer ReportUser cancels a pending one, completion maps to
     * UserReported, and a failure maps to Error.
     */
    private val reportUserProcessor =
        ObservableTransformer<ReportUser, CommentsListResult> { actions ->
            actions.switchMap {
                reportUserUseCase.executeRx(it.networkEid, it.userEid)
                    .toSingleDefault<CommentsListResult>(UserReported)
                    .onErrorReturn { Error(it) }
                    .toObservable()
            }
        }

    /**
     * switchMap means a new link click cancels the handling of the previous one, including a
     * download it started. Any failure, whether resolving the URL or downloading, becomes one
     * Error and ends that click's stream.
     */
    private val handleUrlClickProcessor =
        ObservableTransformer<HandleUrlClick, CommentsListResult> { actions ->
            actions.switchMap {
                getNavigationFromUrlAndDownloadFileUseCase.execute(it.url)
                    .flatMap { navigation ->
                        when (navigation) {
                            is FileDownload -> {
                                downloadFileUseCase.execute(
                                    navigation.fileModel.fileUrl!!,
                                    navigation.fileModel.name,
                                    navigation.fileModel.mimeType,
                                    navigation.networkEid
                                )
                                    .toObservable<CommentsListResult>()
                                    .concatWith(FileDownloadStarted)
                            }

                            is PermissionNeeded -> {
                                // A missing storage permission surfaces as a request result
                                // instead of a download attempt.
                                Observable.just<CommentsListResult>(RequestStoragePermission)
                            }

                            else -> {
                                // Any navigation other than FileDownload or PermissionNeeded is
                                // passed through unchanged, wrapped in Navigation.
                                Observable.just<CommentsListResult>(Navigation(navigation))
                            }
                        }
                    }
                    .onErrorReturn { Error(it) }
            }
        }

    /**
     * subscribeOn moves the Completable's work onto the IO scheduler. The resulting Observable
     * emits nothing on success and exactly one Error on failure, so a failed call never sends an
     * error signal into the merged stream.
     */
    private fun Completable.asProcessor() =
        subscribeOn(ioScheduler).toObservable<CommentsListResult>().onErrorReturn { Error(it) }
}
