/*
 * Turns a stream of task actions into task results. A SubscribeToData action starts two pipelines
 * that restart on the next such action: one joins the active user, stored tasks, feedback settings
 * and the pending-only filter into a single LoadingSucceeded result, and the other applies socket
 * task events to the repository. Load, update and delete actions call use cases and report
 * progress or errors. The only state is showOnlyPendingTasksState: the show and hide actions write
 * it, and the combine reads it, so a change in the filter produces a new filtered result without
 * any refetch.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.dagger.IoDispatcher
import com.vallelix.module.data.model.api.websocket.TaskPayload
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.usecase.DeleteTaskUseCase
import com.vallelix.usecase.FetchAndStoreTasksUseCase
import com.vallelix.usecase.GetFeedbackFormUrlUseCase
import com.vallelix.usecase.ListenForTaskUpdatesUseCase
import com.vallelix.usecase.UpdateTaskStatusUseCase
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.filterSome
import com.vallelix.util.toTypedFlow
import com.vallelix.viewmodel.rx.CoInteractor
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/**
 * Every pipeline catches its own failures and turns them into Error results. One failing action
 * therefore never ends the merged stream that actionProcessor returns.
 */
class TasksInteractor(
    private val fetchAndStoreTasksUseCase: FetchAndStoreTasksUseCase,
    private val tasksRepository: TaskRepository,
    private val listenForTaskUpdatesUseCase: ListenForTaskUpdatesUseCase,
    private val storageUtils: SharedStorageUtils,
    private val updateTaskStatusUseCase: UpdateTaskStatusUseCase,
    private val userRepository: UserRepository,
    internal val getFeedbackFormUrlUseCase: GetFeedbackFormUrlUseCase,
    private val featureToggleRepository: FeatureToggleRepositoryCo,
    private val deleteTaskUseCase: DeleteTaskUseCase,
    @IoDispatcher private val ioDispatcher: CoroutineDispatcher,
) : CoInteractor<TasksAction, TasksResult> {

    /**
     * True means completed tasks are hidden, and that is the starting value. Because a StateFlow
     * drops a write that equals its current value, a second hide or show action changes nothing.
     */
    private val showOnlyPendingTasksState = MutableStateFlow(true)
    /**
     * Gives a read-only snapshot of the filter for callers that need the current value outside the
     * flow.
     */
    val showOnlyPendingTasks: Boolean
        get() = showOnlyPendingTasksState.value

    internal fun subscribeToDataProcessor(data: TasksAction.SubscribeToData): Flow<TasksResult> {
        val userFlow = userRepository.observeActiveUserCo().filterSome()

        val tasksFlow = tasksRepository.observeAll(data.networkEid, true)

        // Because of distinctUntilChanged, flatMapLatest restarts the feedback URL lookup only
        // when the toggle really flips, not on every emission of the combined toggles.
        val togglesFlow = featureToggleRepository.observeCombinedToggles().map { toggles ->
            ToggleModel(showGiveFeedbackToggle = toggles.taskManagementFeedback)
        }.distinctUntilChanged().flatMapLatest { toggleModel ->
            if (toggleModel.showGiveFeedbackToggle) {
                // This runs only while feedback is on. Each URL the use case emits replaces the
                // previous one, and turning the toggle off cancels this inner flow in favour of a
                // plain flowOf with no URL.
                getFeedbackFormUrlUseCase.execute().map { feedbackFormUrl ->
                    toggleModel.copy(
                        feedbackFormUrl = feedbackFormUrl,
                    )
                }
            } else flowOf(toggleModel)
        }

        // combine emits nothing until all four sources have emitted at least once, and after that
        // it emits on any change. The filter keeps a task when the filter is off or the task is
        // not completed. With showOnlyPendingTasks true, a completed task is dropped; with it
        // false, every task is kept. If an error occurs, one Error is emitted and this pipeline
        // stops until the next SubscribeToData.
        return combine(
            userFlow,
            tasksFlow,
            togglesFlow,
            showOnlyPendingTasksState.asStateFlow(),
        ) { user, tasks, toggles, showOnlyPendingTasks ->
            TasksResult.LoadingSucceeded(
                activeUserEid = user.eid,
                myTasks = tasks.myTasks.filter { task -> !showOnlyPendingTasks || !task.isCompleted },
                otherTasks = tasks.otherTasks.filter { task -> !showOnlyPendingTasks || !task.isCompleted },
                isFeedbackActive = toggles.showGiveFeedbackToggle,
                feedbackUrl = toggles.feedbackFormUrl,
            )
        }.map { result -> result as TasksResult }.distinctUntilChanged().catch { throwable ->
            emit(TasksResult.Error(throwable))
        }.flowOn(ioDispatcher)
    }

    /**
     * Every listener dereferences storageUtils.accountId with !!. They are built inside flow, so if
     * it is null, the exception reaches the catch below, and that catch emits an Error result that
     * takes the place of the whole merged stream.
     */
    internal fun startObservingTaskStatus(
        data: TasksAction.SubscribeToData,
    ): Flow<TasksResult> = flow<TasksResult> { emitAll(merge(
        listenForTaskUpdatesUseCase.observe(
            accountId = storageUtils.accountId!!,
            event = TaskPayload.Event.CREATED,
        ).map {
            // Each socket listener stays subscribed for every event until a new SubscribeToData
            // action restarts the listeners through flatMapLatest. This branch emits
            // NewTasksAvailable and leaves the repository unchanged.
            TasksResult.NewTasksAvailable
        },

        listenForTaskUpdatesUseCase.observe(
            accountId = storageUtils.accountId!!,
            event = TaskPayload.Event.DELETED,
        ).onEach { socketTaskUpdate ->
            tasksRepository.deleteSingle(socketTaskUpdate.taskEid)
        }.toTypedFlow(),

        listenForTaskUpdatesUseCase.observe(
            accountId = storageUtils.accountId!!,
            event = TaskPayload.Event.COMPLETED,
        ).onEach { socketTaskUpdate ->
            tasksRepository.updateTaskStatus(
                networkEid = data.networkEid,
                messageEid = socketTaskUpdate.taskEid,
                isCompleted = true,
                fromUser = socketTaskUpdate.completedBy,
                completedTimestamp = Date(),
            )
        }.toTypedFlow(),

        listenForTaskUpdatesUseCase.observe(
            accountId = storageUtils.accountId!!,
            event = TaskPayload.Event.ONGOING,
        ).onEach { socketTaskUpdate ->
            tasksRepository.updateTaskStatus(
                networkEid = data.networkEid,
                messageEid = socketTaskUpdate.taskEid,
                isCompleted = false,
            )
        }.toTypedFlow(),

        listenForTaskUpdatesUseCase.init(storageUtils.accountId!!).toTypedFlow(),
    )) }.catch { throwable ->
        emit(TasksResult.Error(throwable))
    }.flowOn(ioDispatcher)

    /**
     * Each branch filters the same action flow. The flatMapLatest branches cancel their previous
     * run when a newer action of the same type arrives. The flatMapMerge branches let every update
     * or delete run to completion at the same time.
     */
    override fun actionProcessor(action: Flow<TasksAction>): Flow<TasksResult> {
        return merge(
            action.filterIsInstance<TasksAction.SubscribeToData>().flatMapLatest { data ->
                subscribeToDataProcessor(data)
            },
            action.filterIsInstance<TasksAction.SubscribeToData>().flatMapLatest { data ->
                startObservingTaskStatus(data)
            },
            action.filterIsInstance<TasksAction.LoadMyTasksData>().flatMapLatest { data ->
                fetchMyTasks(data)
            },
            action.filterIsInstance<TasksAction.LoadOtherTasksData>().flatMapLatest { data ->
                fetchOtherTasks(data)
            },
            action.filterIsInstance<TasksAction.ShowCompletedTasks>().flatMapLatest {
                // The Unit flow sends nothing downstream. The visible effect arrives as a new
                // LoadingSucceeded from the combine in subscribeToDataProcessor.
                showCompletedTasks().toTypedFlow<TasksResult>()
            },
            action.filterIsInstance<TasksAction.HideCompletedTasks>().flatMapLatest {
                hideCompletedTasks().toTypedFlow<TasksResult>()
            },
            action.filterIsInstance<TasksAction.UpdateStatus>().flatMapMerge { updateTaskStatus(it) },
            action.filterIsInstance<TasksAction.DeleteMyTask>().flatMapMerge { action ->
                deleteTask(
                    networkEid = action.networkEid,
                    taskEid = action.taskEid,
                    action = action,
                )
            },
            action.filterIsInstance<TasksAction.DeleteOtherTask>().flatMapMerge { action ->
                deleteTask(
                    networkEid = action.networkEid,
                    taskEid = action.taskEid,
                    action = action,
                )
            },
        )
    }

    /**
     * This flow reports progress only, never task data. On success it emits
     * LoadingStarted(isRefreshing) and then LoadingFinished. If the fetch throws, it emits
     * LoadingStarted and then MyTasks.Error, with no LoadingFinished.
     */
    internal fun fetchMyTasks(data: TasksAction.LoadMyTasksData): Flow<TasksResult> = flow<TasksResult> {
        fetchAndStoreTasksUseCase.getMyTasks(networkEid = data.networkEid)
        emit(TasksResult.MyTasks.LoadingFinished)
    }.onStart {
        // onStart runs before the fetch body, so the loading indicator appears even when the fetch
        // fails at once.
        emit(TasksResult.MyTasks.LoadingStarted(data.isRefreshing))
    }.catch { throwable ->
        emit(TasksResult.MyTasks.Error(throwable))
    }.flowOn(ioDispatcher)

    /**
     * This mirrors fetchMyTasks for the other-tasks list and has the same ordering. Failures emit
     * the OtherTasks-specific Error.
     */
    internal fun fetchOtherTasks(data: TasksAction.LoadOtherTasksData): Flow<TasksResult> = flow<TasksResult> {
        fetchAndStoreTasksUseCase.getOtherTasks(networkEid = data.networkEid)
        emit(TasksResult.OtherTasks.LoadingFinished)
    }.onStart {
        emit(TasksResult.OtherTasks.LoadingStarted(data.isRefreshing))
    }.catch { throwable ->
        emit(TasksResult.OtherTasks.Error(throwable))
    }.flowOn(ioDispatcher)

    /**
     * On success this emits no result at all. Any change a successful update makes reaches the
     * screen only through what the repository observation emits. Only a failure produces output,
     * as a general Error.
     */
    private fun updateTaskStatus(status: TasksAction.UpdateStatus): Flow<TasksResult> = flow<TasksResult> {
        updateTaskStatusUseCase.execute(
            networkEid = status.networkEid,
            taskEid = status.taskEid,
            completed = status.isCompleted,
        )
    }.catch { throwable ->
        emit(TasksResult.Error(throwable))
    }.flowOn(ioDispatcher)

    internal fun showCompletedTasks(): Flow<Unit> = flow {
        // tryEmit on a MutableStateFlow always succeeds, because it sets the value without
        // suspending.
        showOnlyPendingTasksState.tryEmit(false)
    }

    internal fun hideCompletedTasks(): Flow<Unit> = flow {
        showOnlyPendingTasksState.tryEmit(true)
    }

    /**
     * The type of action decides which list's progress events are emitted: DeleteMyTask uses
     * MyTasks and DeleteOtherTask uses OtherTasks. A failure emits the general Error, not a
     * list-specific one, so a LoadingStarted is followed by no LoadingFinished.
     */
    private fun deleteTask(networkEid: String, taskEid: String, action: TasksAction): Flow<TasksResult> {
        val isMyTask = action is TasksAction.DeleteMyTask
        return flow {
            // The finish event is emitted only after the use case returns, so an exception skips
            // it and goes straight to catch.
            deleteTaskUseCase.execute(networkEid, taskEid)
            if (isMyTask) {
                emit(TasksResult.MyTasks.LoadingFinished)
            } else {
                emit(TasksResult.OtherTasks.LoadingFinished)
            }
        }.onStart {
            if (isMyTask) {
                emit(TasksResult.MyTasks.LoadingStarted(false))
            } else {
                emit(TasksResult.OtherTasks.LoadingStarted(false))
            }
        }.catch { throwable ->
            emit(TasksResult.Error(throwable))
        }
    }
}
