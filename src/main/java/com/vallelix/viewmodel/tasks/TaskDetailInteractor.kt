/*
 * Turns task detail actions into results for the task detail view model. actionProcessor moves
 * actions to the io scheduler, splits them by type into one processor each, and merges their
 * results into one stream. Message detail actions, whether posted by the screen or built here for
 * a download, run through the shared delegate's processor. The task itself reaches the screen only
 * as TaskLoaded from loadProcessor, which rereads the database on each tasks trigger. Fetch,
 * status and delete report only progress, errors or the deletion.
 */
package com.vallelix.viewmodel.tasks

import android.content.Context
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.usecase.DeleteTaskUseCase
import com.vallelix.usecase.FetchTaskUseCase
import com.vallelix.usecase.UpdateTaskStatusUseCase
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler

import kotlinx.coroutines.runBlocking
import com.vallelix.util.PermissionUtil

/**
 * Shows, fetches, completes and deletes one task, and opens its attachments; link taps and file
 * downloads go through the message actions delegate.
 */
class TaskDetailInteractor(
    private val context: Context,
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    private val fetchTaskUseCase: FetchTaskUseCase,
    private val updateTaskStatusUseCase: UpdateTaskStatusUseCase,
    private val deleteTaskUseCase: DeleteTaskUseCase,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<Action, Result> {

    /**
     * publish shares one upstream subscription among the six ofType branches, so each action
     * reaches every branch once without resubscribing to actions. An action of any other type
     * matches no branch and is dropped.
     */
    override fun actionProcessor(): ObservableTransformer<in Action, out Result> =
        ObservableTransformer { actions ->
            actions.observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(TaskDetailAction.LoadTask::class.java).compose(loadProcessor),
                            shared.ofType(TaskDetailAction.FetchTask::class.java).compose(fetchProcessor),
                            shared.ofType(TaskDetailAction.UpdateStatus::class.java).compose(statusProcessor),
                            shared.ofType(TaskDetailAction.DeleteTask::class.java).compose(deleteProcessor),
                            shared.ofType(TaskDetailAction.FileClicked::class.java).compose(fileClickProcessor),
                            shared.ofType(MessageDetailAction::class.java).compose(messageActionsInteractorDelegate.actionProcessor())
                        )
                    )
                }
        }

    /**
     * Re-reads the whole stored message (TaskModel leaves out attachments and mentions) on every
     * task write; a task that is gone keeps the last one shown.
     */
    private val loadProcessor =
        ObservableTransformer<TaskDetailAction.LoadTask, Result> { actions ->
            actions.switchMap { action ->
                dbUpdateTrigger.observe(DBUpdateTriggerIndex.Tasks)
                    .map { dbHandler.getTask(action.networkEid, action.taskEid).toOptional() }
                    .filterSome()
                    .distinctUntilChanged()
                    .map<Result> { TaskDetailResult.TaskLoaded(it, dbHandler.getActiveProfileUser()?.eid) }
                    .onErrorReturn(TaskDetailResult::Error)
            }
        }

    /** The fetched task reaches the screen through loadProcessor; this reports progress only. */
    private val fetchProcessor =
        ObservableTransformer<TaskDetailAction.FetchTask, Result> { actions ->
            actions.switchMap { action ->
                fetchTaskUseCase.execute(action.networkEid, action.taskEid)
                    .subscribeOn(ioScheduler)
                    .toSingleDefault<Result>(TaskDetailResult.LoadingFinished)
                    .onErrorReturn(TaskDetailResult::Error)
                    .toObservable()
                    .startWithItem(TaskDetailResult.LoadingStarted(action.isRefreshing))
            }
        }

    /** The use case stores the new status first and rolls it back when the server refuses. */
    private val statusProcessor =
        ObservableTransformer<TaskDetailAction.UpdateStatus, Result> { actions ->
            actions.flatMap { action ->
                Completable.fromAction {
                    // runBlocking bridges the suspending use case into the Completable and holds
                    // an io thread until it returns. flatMap, unlike the switchMap used for
                    // delete, lets an earlier change finish when a newer one arrives, so two quick
                    // toggles both run. Success emits nothing, so the screen changes only when
                    // loadProcessor rereads the task.
                    runBlocking { updateTaskStatusUseCase.execute(action.networkEid, action.taskEid, action.isCompleted) }
                }.subscribeOn(ioScheduler)
                    .toObservable<Result>()
                    .onErrorReturn(TaskDetailResult::Error)
            }
        }

    /**
     * switchMap disposes a delete still pending when another DeleteTask arrives, so only the
     * latest one can emit TaskDeleted. A failure becomes Error instead.
     */
    private val deleteProcessor =
        ObservableTransformer<TaskDetailAction.DeleteTask, Result> { actions ->
            actions.switchMap { action ->
                Completable.fromAction {
                    runBlocking { deleteTaskUseCase.execute(action.networkEid, action.taskEid) }
                }.subscribeOn(ioScheduler)
                    .toSingleDefault<Result>(TaskDetailResult.TaskDeleted)
                    .onErrorReturn(TaskDetailResult::Error)
                    .toObservable()
            }
        }

    /**
     * An image opens the images screen on the task's images; another file is downloaded, once
     * storage may be written.
     */
    private val fileClickProcessor =
        ObservableTransformer<TaskDetailAction.FileClicked, Result> { actions ->
            actions.flatMap { click ->
                val attachment = click.attachment
                // The branches are tried in order, so an image tap never asks for storage
                // permission; only other attachments reach the permission check and the download.
                when {
                    // The task is reread inside fromCallable, so the read runs on subscription and
                    // a thrown read error becomes Error. A null from imagesScreenArgs is dropped
                    // by filterSome, and the tap then emits nothing.
                    attachment.isImage -> Observable.fromCallable { imagesScreenArgs(click).toOptional() }
                        .filterSome()
                        .map<Result> { TaskDetailResult.OpenImagesScreen(it) }
                        .onErrorReturn(TaskDetailResult::Error)
                    // The tap is not kept, so no download runs until a new FileClicked arrives
                    // after permission is granted.
                    PermissionUtil.needsStoragePermission(context) -> Observable.just<Result>(MessageDetailResult.RequestStoragePermission)
                    else -> Observable.just<MessageDetailAction>(
                        MessageDetailAction.DownloadFile(attachment.url, attachment.name, attachment.mimeType, click.networkEid)
                    ).compose(messageActionsInteractorDelegate.actionProcessor())
                }
            }
        }

    /** Null when the tapped image is no longer among the stored task's images. */
    private fun imagesScreenArgs(click: TaskDetailAction.FileClicked): TaskDetailState.ImagesScreenArgs? {
        // A task that is no longer stored yields an empty list through orEmpty, and so a null
        // result below.
        val images = dbHandler.getTask(click.networkEid, click.taskEid)?.attachments.orEmpty()
            .filter { it.type == IMAGE && it.url != null }
        // Matched by eid, so the position indexes the filtered list: with attachments [file, image
        // A, image B] and B tapped, images is [A, B] and position is 1.
        val position = images.indexOfFirst { it.eid == click.attachment.eid }
        // The filter above kept only images with a url, so the assertion holds. Names default to
        // empty, so both lists keep the same length and order.
        return if (position < 0) null else TaskDetailState.ImagesScreenArgs(position, images.map { it.url!! }, images.map { it.name.orEmpty() })
    }

    /**
     * TaskDetailViewModel sets isImage with the same comparison, so the screen and
     * imagesScreenArgs agree on which attachments are images.
     */
    companion object {
        /** The attachment type of an image; "video" and "file" are downloaded. */
        const val IMAGE = "image"
    }
}
