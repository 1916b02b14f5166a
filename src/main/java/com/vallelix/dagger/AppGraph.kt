/*
 * Creates and holds every shared object of the app for one Application: Gson, the API client,
 * storage, repositories, use cases, analytics and the view model factory. A few objects are built
 * eagerly, in declaration order, when the graph is constructed. The rest are lazy, created on
 * first read and then reused, so a lazy object may use any other property wherever it is declared.
 * Use cases get their Retrofit services from apiClient.create, with the service type inferred from
 * each constructor parameter. View models are not kept here: each request to viewModelFactory runs
 * a creator that builds a fresh interactor over the shared use cases.
 */
package com.vallelix.dagger

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.facebook.react.ReactInstanceManager
import com.vallelix.Environment
import com.vallelix.api.ApiClient
import com.vallelix.api.webservice.PageService
import com.vallelix.feature.activitycontrol.LockoutRepository
import com.vallelix.module.data.model.api.response.responseGson
import com.vallelix.service.NotificationBusCo
import com.vallelix.storage.DBHandler
import com.vallelix.ui.activities.custompage.CustomPageInteractor
import com.vallelix.ui.activities.custompage.CustomPageViewModel
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.storage.repository.CommentsRepository
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.storage.repository.PinnedMessagesRepository
import com.vallelix.storage.repository.PresenceDndRepository
import com.vallelix.storage.repository.SettingsRepository
import com.vallelix.storage.repository.TrackingRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.device.DeviceRepository
import com.vallelix.storage.repository.device.DeviceRepositoryRx
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.featuretoggle.LocalFeatureToggleRepository
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.storage.repository.search.SearchSuggestionsRepository
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.usecase.AllowCommentsForMessageUseCaseRx
import com.vallelix.usecase.CheckFeatureAnnouncementAvailabilityUseCase
import com.vallelix.usecase.CheckIsUserLockedOutUseCase
import com.vallelix.usecase.ConfigureGroupNotificationsUseCase
import com.vallelix.usecase.DeleteMessageUseCaseRx
import com.vallelix.usecase.DeleteTaskUseCase
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.FetchAndStoreTasksUseCase
import com.vallelix.usecase.FetchTaskUseCase
import com.vallelix.usecase.GetCommentsUseCaseRx
import com.vallelix.usecase.GetFeedbackFormUrlUseCase
import com.vallelix.usecase.GetGroupTypesUseCase
import com.vallelix.usecase.GetGroupsUseCaseRx
import com.vallelix.usecase.GetMessageContainerIdsUseCase
import com.vallelix.usecase.GetNavigationFromUrlAndDownloadFileUseCase
import com.vallelix.usecase.GetUserUseCase
import com.vallelix.usecase.JoinGroupUseCaseRx
import com.vallelix.usecase.LeaveGroupUseCaseRx
import com.vallelix.usecase.LikeMessageUseCaseRx
import com.vallelix.usecase.ListenForTaskUpdatesUseCase
import com.vallelix.usecase.LoadCommentsWithTranslationUseCase
import com.vallelix.usecase.LoadMessageWithTranslationUseCase
import com.vallelix.usecase.LoadMetaUrlUseCase
import com.vallelix.usecase.LoadPinnedMessagesUseCase
import com.vallelix.usecase.LoadPushNotificationSettingsUseCase
import com.vallelix.usecase.LoadRecipientUseCase
import com.vallelix.usecase.LoadSessionUseCase
import com.vallelix.usecase.LoadTimelineUseCase
import com.vallelix.usecase.LoadUserSettingsUseCase
import com.vallelix.usecase.LockMessageUseCaseRx
import com.vallelix.usecase.MarkMessageReadUseCaseRx
import com.vallelix.usecase.PinMessageUseCase
import com.vallelix.usecase.ReportInappropriateContentUseCase
import com.vallelix.usecase.ReportUserUseCase
import com.vallelix.usecase.SearchGroupsUseCase
import com.vallelix.usecase.SendMessageUseCase
import com.vallelix.usecase.StringProvider
import com.vallelix.usecase.SubscribeToMessageUseCaseRx
import com.vallelix.usecase.TranslateMessageUseCase
import com.vallelix.usecase.UnpinMessageUseCase
import com.vallelix.usecase.UpdateChatTitleUseCase
import com.vallelix.usecase.UpdateComposeMessageBodyUseCase
import com.vallelix.usecase.UpdateTaskStatusUseCase
import com.vallelix.usecase.UpdateTaskUseCase
import com.vallelix.usecase.UploadChatAvatarUseCase
import com.vallelix.usecase.VotePollUseCase
import com.vallelix.usecase.comments.InitComposeCommentsUseCaseRx
import com.vallelix.usecase.kvi.AnalyticsWrapper
import com.vallelix.usecase.kvi.MixpanelAnalyticsImpl
import com.vallelix.usecase.kvi.MixpanelContext
import com.vallelix.usecase.search.GetSuggestionsUseCase
import com.vallelix.usecase.uploader.CancelUploadUseCase
import com.vallelix.usecase.uploader.CancelUploadUseCaseCo
import com.vallelix.usecase.uploader.CloneAttachmentUseCase
import com.vallelix.usecase.uploader.ExecuteUploadUseCase
import com.vallelix.usecase.uploader.FileRequestBodyFactory
import com.vallelix.usecase.uploader.StartUploadUseCaseCo
import com.vallelix.usecase.uploader.UploadRepository
import com.vallelix.util.DateUtil
import com.vallelix.util.Logger
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.comments.CommentsListInteractor
import com.vallelix.viewmodel.comments.CommentsListViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyViewModelDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.groups.GroupsListInteractor
import com.vallelix.viewmodel.groups.GroupsListViewModel
import com.vallelix.viewmodel.tasks.TaskDetailInteractor
import com.vallelix.viewmodel.tasks.TaskDetailViewModel
import com.vallelix.viewmodel.tasks.TasksInteractor
import com.vallelix.viewmodel.tasks.TasksViewModel
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The app's object graph, built once by the Application: the API client, the database, the
 * repositories, use cases and interactors, and the one factory of every view model.
 */
class AppGraph(
    val context: Context,
    val environment: Environment,
    val ioScheduler: Scheduler = Schedulers.io(),
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    mixpanelToken: String = System.getProperty("vallelix.mixpanelToken", "development"),
    val timerScheduler: Scheduler = Schedulers.computation()
) {
    /**
     * The eager values are created in this order during construction, so each may use only those
     * above it: gson feeds apiClient and dbHandler. The constructor defaults pick the standard
     * RxJava and coroutine pools, and any of them can be passed in instead.
     */
    val gson = responseGson()
    /**
     * There is one client for the whole graph, so every apiClient.create() below shares its OkHttp
     * client, interceptor and base URL.
     */
    val apiClient = ApiClient(environment, gson)
    /**
     * One instance goes to the network repositories, analytics, file navigation and the task view
     * models, and through VallelixApplication to several fragments.
     */
    val sharedStorageUtils = SharedStorageUtils(context)
    val dbUpdateTrigger = DBUpdateTrigger()
    /**
     * The same dbUpdateTrigger instance is passed to dbHandler, to the task, message, user,
     * comments and network repositories, and to TaskDetailInteractor.
     */
    val dbHandler = DBHandler(context, gson, dbUpdateTrigger)
    /**
     * Lazy and built from environment, so nothing of it exists until listenForTaskUpdatesUseCase,
     * its only reader, is first read.
     */
    val notificationBus by lazy { NotificationBusCo(environment) }
    /**
     * Eager; this single instance is passed to SendMessageUseCase.
     */
    val reactInstanceManager = ReactInstanceManager()
    /**
     * Shared by InitComposeCommentsUseCaseRx and both task view models.
     */
    val stringProvider = StringProvider(context)

    // Repositories
    val taskRepository by lazy { TaskRepository(dbHandler, dbUpdateTrigger, ioDispatcher) }
    /**
     * Repository lazies use Kotlin's default synchronized mode, so two threads reading one for the
     * first time still get a single shared instance.
     */
    val messageRepository by lazy { MessageRepository(dbHandler, dbUpdateTrigger) }
    val userRepository by lazy { UserRepository(dbHandler, dbUpdateTrigger) }
    val groupRepository by lazy { GroupRepository(dbHandler) }
    /**
     * Written fully qualified because the imported GroupRepository in storage.repository is a
     * different class. This one takes a Retrofit service instead of dbHandler.
     */
    val legacyGroupRepository by lazy { com.vallelix.storage.repository.group.GroupRepository(apiClient.create()) }
    val commentsRepository by lazy { CommentsRepository(dbHandler, dbUpdateTrigger, ioScheduler) }
    val uploadRepository by lazy { UploadRepository() }
    /**
     * composeRepository and every upload use case share this one uploadRepository.
     */
    val composeRepository by lazy { ComposeRepository(ioScheduler, uploadRepository, dbHandler) }
    val chatRepository by lazy { ChatRepository() }
    val pinnedMessagesRepository by lazy { PinnedMessagesRepository(dbHandler) }
    /**
     * These three repositories take only ioScheduler from the graph.
     */
    val presenceDndRepository by lazy { PresenceDndRepository(ioScheduler) }
    val settingsRepository by lazy { SettingsRepository(ioScheduler) }
    val trackingRepository by lazy { TrackingRepository(ioScheduler) }
    val deviceRepository by lazy { DeviceRepository() }
    val deviceRepositoryRx by lazy { DeviceRepositoryRx() }
    val messageTranslationRepository by lazy { MessageTranslationRepository() }
    val messageDetailEmbedProvider by lazy { MessageDetailEmbedProvider() }
    /**
     * The Rx and Co network repositories are separate instances over the same dbHandler,
     * dbUpdateTrigger and sharedStorageUtils.
     */
    val networkRepositoryRx by lazy { NetworkRepositoryRx(dbHandler, dbUpdateTrigger, sharedStorageUtils) }
    val networkRepositoryCo by lazy { NetworkRepositoryCo(dbHandler, dbUpdateTrigger, sharedStorageUtils) }
    val localFeatureToggleRepository by lazy { LocalFeatureToggleRepository(context, gson, environment, ioScheduler) }
    /**
     * Both feature toggle repositories wrap the same localFeatureToggleRepository, each paired
     * with the network repository of its own style.
     */
    val featureToggleRepository by lazy { FeatureToggleRepository(networkRepositoryRx, localFeatureToggleRepository) }
    val featureToggleRepositoryCo by lazy { FeatureToggleRepositoryCo(networkRepositoryCo, localFeatureToggleRepository) }
    val searchSuggestionsRepository by lazy { SearchSuggestionsRepository() }
    /**
     * Read only by checkIsUserLockedOutUseCase.
     */
    val lockoutRepository by lazy { LockoutRepository() }

    // Use cases
    val updateTaskStatusUseCase by lazy { UpdateTaskStatusUseCase(apiClient.create(), taskRepository, dbHandler) }
    val updateTaskUseCase by lazy { UpdateTaskUseCase(apiClient.create()) }
    /**
     * Reading this is what first builds notificationBus.
     */
    val listenForTaskUpdatesUseCase by lazy { ListenForTaskUpdatesUseCase(notificationBus, gson, dbHandler) }
    /**
     * This use case, fetchTaskUseCase, deleteTaskUseCase and updateTaskStatusUseCase all share the
     * one taskRepository.
     */
    val fetchAndStoreTasksUseCase by lazy { FetchAndStoreTasksUseCase(apiClient.create(), taskRepository) }
    val getFeedbackFormUrlUseCase by lazy { GetFeedbackFormUrlUseCase(networkRepositoryCo) }
    /**
     * deleteTaskUseCase and updateTaskStatusUseCase reach both TaskDetailInteractor and
     * TasksInteractor.
     */
    val deleteTaskUseCase by lazy { DeleteTaskUseCase(apiClient.create(), taskRepository) }
    /**
     * Takes two services from apiClient and the lazy analytics declared further down. analytics is
     * read, and so built, only when loadSessionUseCase is first read.
     */
    val loadSessionUseCase by lazy { LoadSessionUseCase(apiClient.create(), apiClient.create(), dbHandler, analytics) }
    val fetchTaskUseCase by lazy { FetchTaskUseCase(apiClient.create(), messageDetailEmbedProvider, taskRepository) }
    val pinMessageUseCase by lazy { PinMessageUseCase(apiClient.create(), dbHandler, userRepository) }
    val unpinMessageUseCase by lazy { UnpinMessageUseCase(apiClient.create(), dbHandler, userRepository) }
    val joinGroupUseCase by lazy { JoinGroupUseCaseRx(groupRepository, dbHandler, apiClient.create(), ioScheduler) }
    val leaveGroupUseCase by lazy { LeaveGroupUseCaseRx(dbHandler, groupRepository, apiClient.create(), ioScheduler) }
    /**
     * searchGroupsUseCase and getGroupsUseCase each take both GroupRepository classes.
     */
    val searchGroupsUseCase by lazy { SearchGroupsUseCase(apiClient.create(), legacyGroupRepository, groupRepository, ioScheduler) }
    val getGroupsUseCase by lazy { GetGroupsUseCaseRx(legacyGroupRepository, groupRepository, ioScheduler) }
    val getGroupTypesUseCase by lazy { GetGroupTypesUseCase(dbHandler) }
    val initComposeCommentsUseCase by lazy { InitComposeCommentsUseCaseRx(dbHandler, stringProvider) }
    /**
     * This use case and loadCommentsWithTranslationUseCase are both given to
     * CommentsListInteractor.
     */
    val getCommentsUseCase by lazy { GetCommentsUseCaseRx(apiClient.create(), dbHandler) }
    val loadCommentsWithTranslationUseCase by lazy {
        LoadCommentsWithTranslationUseCase(commentsRepository, messageTranslationRepository)
    }
    /**
     * Used only by CommentsListInteractor.
     */
    val getUserUseCase by lazy { GetUserUseCase(apiClient.create()) }
    /**
     * Each message action use case pairs a Retrofit service with dbHandler. All of them go to
     * messageActionsInteractorDelegate, and like and delete also go to CommentsListInteractor.
     */
    val likeMessageUseCase by lazy { LikeMessageUseCaseRx(apiClient.create(), dbHandler) }
    val deleteMessageUseCase by lazy { DeleteMessageUseCaseRx(apiClient.create(), dbHandler) }
    val allowCommentsForMessageUseCase by lazy { AllowCommentsForMessageUseCaseRx(apiClient.create(), dbHandler) }
    val lockMessageUseCase by lazy { LockMessageUseCaseRx(apiClient.create(), dbHandler) }
    val subscribeToMessageUseCase by lazy { SubscribeToMessageUseCaseRx(apiClient.create(), dbHandler) }
    /**
     * translateMessageUseCase and loadMessageWithTranslationUseCase share
     * messageTranslationRepository with the comments use cases and the message actions delegate.
     */
    val translateMessageUseCase by lazy { TranslateMessageUseCase(apiClient.create(), messageTranslationRepository) }
    val reportInappropriateContentUseCase by lazy { ReportInappropriateContentUseCase(apiClient.create()) }
    val reportUserUseCase by lazy { ReportUserUseCase(apiClient.create()) }
    val downloadFileUseCase by lazy { DownloadFileRxUseCase(context) }
    val getNavigationFromUrlAndDownloadFileUseCase by lazy {
        // The same instance goes to the message actions delegate, CommentsListInteractor and
        // CustomPageInteractor.
        GetNavigationFromUrlAndDownloadFileUseCase(context, environment, sharedStorageUtils)
    }
    val executeUploadUseCase by lazy {
        // Schedulers.newThread() is created here rather than passed in, so unlike ioScheduler it
        // cannot be swapped through the constructor.
        ExecuteUploadUseCase(apiClient.create(), FileRequestBodyFactory(context), uploadRepository, ioScheduler, Schedulers.newThread())
    }
    /**
     * Builds its own GetMessageContainerIdsUseCase, while composeRepository, dbHandler and
     * reactInstanceManager are the graph's shared ones.
     */
    val sendMessageUseCase by lazy {
        SendMessageUseCase(
            composeRepository, apiClient.create(), messageDetailEmbedProvider, dbHandler, GetMessageContainerIdsUseCase(), reactInstanceManager
        )
    }
    val updateComposeMessageBodyUseCase by lazy { UpdateComposeMessageBodyUseCase(composeRepository) }
    val loadMetaUrlUseCase by lazy { LoadMetaUrlUseCase(apiClient.create(), ioScheduler) }
    /**
     * Both cancel use cases work on the same uploadRepository; only this one gets ioScheduler.
     */
    val cancelUploadUseCase by lazy { CancelUploadUseCase(uploadRepository, ioScheduler) }
    val cancelUploadUseCaseCo by lazy { CancelUploadUseCaseCo(uploadRepository) }
    val cloneAttachmentUseCase by lazy { CloneAttachmentUseCase(apiClient.create()) }
    /**
     * startUploadUseCase is built over executeUploadUseCase, and uploadChatAvatarUseCase over
     * startUploadUseCase, so reading the avatar use case first builds all three.
     */
    val startUploadUseCase by lazy { StartUploadUseCaseCo(uploadRepository, executeUploadUseCase) }
    val uploadChatAvatarUseCase by lazy {
        UploadChatAvatarUseCase(startUploadUseCase, uploadRepository, chatRepository, apiClient.create(), ioDispatcher)
    }
    /**
     * The chat use cases share chatRepository and run on ioDispatcher.
     */
    val updateChatTitleUseCase by lazy { UpdateChatTitleUseCase(apiClient.create(), chatRepository, ioDispatcher) }
    val configureGroupNotificationsUseCase by lazy { ConfigureGroupNotificationsUseCase(apiClient.create(), groupRepository, dbHandler) }
    /**
     * Goes through messageRepository, the same instance the message actions delegate and
     * CommentsListInteractor receive.
     */
    val markMessageReadUseCase by lazy { MarkMessageReadUseCaseRx(apiClient.create(), messageRepository) }
    val loadMessageWithTranslationUseCase by lazy {
        LoadMessageWithTranslationUseCase(messageRepository, messageTranslationRepository, ioScheduler)
    }
    val votePollUseCase by lazy { VotePollUseCase(apiClient.create(), dbHandler) }
    /**
     * Gets a new DateUtil rather than a shared one.
     */
    val loadTimelineUseCase by lazy { LoadTimelineUseCase(apiClient.create(), dbHandler, DateUtil()) }
    val loadPinnedMessagesUseCase by lazy { LoadPinnedMessagesUseCase(apiClient.create(), pinnedMessagesRepository) }
    val loadUserSettingsUseCase by lazy { LoadUserSettingsUseCase(apiClient.create()) }
    val loadPushNotificationSettingsUseCase by lazy {
        // loadUserSettingsUseCase is the graph's shared instance, not a new one.
        LoadPushNotificationSettingsUseCase(deviceRepository, deviceRepositoryRx, settingsRepository, loadUserSettingsUseCase)
    }
    val checkIsUserLockedOutUseCase by lazy {
        // Uses the Co network and feature toggle repositories.
        CheckIsUserLockedOutUseCase(networkRepositoryCo, userRepository, featureToggleRepositoryCo, lockoutRepository)
    }
    /**
     * Reads group types through getGroupTypesUseCase, which in turn takes dbHandler.
     */
    val getSuggestionsUseCase by lazy { GetSuggestionsUseCase(apiClient.create(), searchSuggestionsRepository, getGroupTypesUseCase) }
    val checkFeatureAnnouncementAvailabilityUseCase by lazy { CheckFeatureAnnouncementAvailabilityUseCase() }
    val loadRecipientUseCase by lazy { LoadRecipientUseCase() }

    // Analytics
    val analytics by lazy { MixpanelAnalyticsImpl(environment, MixpanelContext(mixpanelToken), context, sharedStorageUtils) }
    /**
     * analytics, on the line above, is the only user of mixpanelToken, which by default comes from
     * the vallelix.mixpanelToken system property. analyticsWrapper wraps that same instance.
     */
    val analyticsWrapper by lazy { AnalyticsWrapper(analytics) }

    // Interactors
    /** The message actions shared by the detail screens' interactors (task detail, custom page). */
    val messageActionsInteractorDelegate by lazy {
        // Built once, so every TaskDetailInteractor the factory creates shares this delegate and
        // its use cases.
        MessageActionsInteractorDelegate(
            downloadFileUseCase, messageRepository, pinMessageUseCase, unpinMessageUseCase, lockMessageUseCase,
            likeMessageUseCase, allowCommentsForMessageUseCase, subscribeToMessageUseCase, deleteMessageUseCase,
            translateMessageUseCase, reportInappropriateContentUseCase, reportUserUseCase, messageTranslationRepository,
            getNavigationFromUrlAndDownloadFileUseCase, analyticsWrapper, ioScheduler
        )
    }

    /** Creates every view model of the app. */
    val viewModelFactory = object : ViewModelProvider.Factory {
        // Creators are looked up by exact class, so a subclass of a listed view model is not found
        // and fails with IllegalStateException. ViewModelProvider calls create only when its store
        // lacks the model, and each call builds a new view model.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            (viewModelCreators[modelClass] ?: error("No view model ${modelClass.name}")).invoke() as T
    }

    /**
     * Built on the first create call. Each creator reads the graph's lazy use cases when invoked,
     * so the first view model of a kind also builds the use cases it needs.
     */
    private val viewModelCreators: Map<Class<*>, () -> ViewModel> by lazy {
        mapOf(
            CommentsListViewModel::class.java to {
                // A new CommentsListInteractor is built per view model, over the graph's shared
                // use cases and repositories.
                CommentsListViewModel(
                    CommentsListInteractor(
                        getCommentsUseCase, getUserUseCase, messageRepository, likeMessageUseCase, deleteMessageUseCase,
                        downloadFileUseCase, initComposeCommentsUseCase, networkRepositoryRx, translateMessageUseCase,
                        messageTranslationRepository, loadCommentsWithTranslationUseCase, reportInappropriateContentUseCase,
                        reportUserUseCase, getNavigationFromUrlAndDownloadFileUseCase, ioScheduler
                    )
                )
            },
            CustomPageViewModel::class.java to {
                // The PageService type is given explicitly here. HtmlBodyViewModelDelegate.Impl
                // and Logger are new for each view model.
                CustomPageViewModel(
                    CustomPageInteractor(apiClient.create<PageService>(), getNavigationFromUrlAndDownloadFileUseCase),
                    HtmlBodyViewModelDelegate.Impl(),
                    Logger()
                )
            },
            FragmentBridgeViewModel::class.java to { FragmentBridgeViewModel() },
            GroupsListViewModel::class.java to {
                // timerScheduler, computation by default, goes only to GroupsListInteractor.
                GroupsListViewModel(
                    GroupsListInteractor(
                        getGroupsUseCase, searchGroupsUseCase, joinGroupUseCase, leaveGroupUseCase, groupRepository,
                        timerScheduler, ioScheduler
                    )
                )
            },
            TaskDetailViewModel::class.java to {
                // Receives context and dbUpdateTrigger directly, plus the shared
                // messageActionsInteractorDelegate.
                TaskDetailViewModel(
                    TaskDetailInteractor(
                        context, dbHandler, dbUpdateTrigger, fetchTaskUseCase, updateTaskStatusUseCase, deleteTaskUseCase,
                        messageActionsInteractorDelegate, ioScheduler
                    ),
                    sharedStorageUtils, stringProvider
                )
            },
            TasksViewModel::class.java to {
                // Uses the coroutine-side collaborators, featureToggleRepositoryCo and
                // ioDispatcher, rather than ioScheduler.
                TasksViewModel(
                    TasksInteractor(
                        fetchAndStoreTasksUseCase, taskRepository, listenForTaskUpdatesUseCase, sharedStorageUtils,
                        updateTaskStatusUseCase, userRepository, getFeedbackFormUrlUseCase, featureToggleRepositoryCo,
                        deleteTaskUseCase, ioDispatcher
                    ),
                    sharedStorageUtils, stringProvider
                )
            },
        )
    }
}
