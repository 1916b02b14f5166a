/*
 * Keeps one AppGraph for the process and acts as the dagger.android injector, copying the graph's
 * shared objects into the fields of each supported fragment. The graph is built on the first read
 * of graph and then reused, so every fragment sees the same repositories and the same view model
 * factory. Any fragment type not listed below fails with IllegalStateException.
 */
package com.vallelix

import android.app.Application
import com.vallelix.dagger.AppGraph
import com.vallelix.feature.settings.SettingsAboutFragment
import com.vallelix.ui.activities.custompage.CustomPageFragment
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.fragments.tasks.TaskDetailFragment
import com.vallelix.ui.fragments.tasks.TaskEditFragment
import com.vallelix.ui.fragments.tasks.TasksListFragment
import dagger.android.AndroidInjector
import dagger.android.HasAndroidInjector

/**
 * Builds the object graph once, with the server URLs from the settings (Environment), and sets
 * the fragments' injected fields from it when they ask AndroidSupportInjection.
 */
class VallelixApplication : Application(), HasAndroidInjector {

    /**
     * Environment.fromSettings runs only here, at first access, so system properties set after
     * that are never seen. The default locking of lazy keeps concurrent first reads to a single
     * AppGraph.
     */
    val graph by lazy { AppGraph(this, Environment.fromSettings()) }

    /**
     * The first injection that reads one of the graph's lazy fields is what creates it. The when
     * takes the first branch that matches.
     */
    override fun androidInjector() = AndroidInjector<Any> { instance ->
        with(graph) {
            when (instance) {
                is SettingsAboutFragment -> {
                    // The Rx variant of the graph's network repository is what goes into the field
                    // named networkRepository.
                    instance.networkRepository = networkRepositoryRx
                    instance.userRepository = userRepository
                    instance.environment = environment
                    instance.localFeatureToggleRepository = localFeatureToggleRepository
                    instance.featureToggleRepository = featureToggleRepository
                    instance.viewModelsFactory = viewModelFactory
                }
                is CustomPageFragment -> {
                    instance.sharedStorageUtils = sharedStorageUtils
                    instance.viewModelsFactory = viewModelFactory
                }
                is TaskDetailFragment -> {
                    instance.viewModelsFactory = viewModelFactory
                    instance.analyticsWrapper = analyticsWrapper
                    instance.sharedStorageUtils = sharedStorageUtils
                }
                is CommentsListFragment -> instance.viewModelsFactory = viewModelFactory
                is ComposeCommentFragment -> {
                    instance.composeRepository = composeRepository
                    instance.initComposeCommentsUseCase = initComposeCommentsUseCase
                    instance.updateComposeMessageBodyUseCase = updateComposeMessageBodyUseCase
                    instance.sendMessageUseCase = sendMessageUseCase
                }
                is TaskEditFragment -> {
                    instance.dbHandler = dbHandler
                    instance.sharedStorageUtils = sharedStorageUtils
                    instance.updateTaskUseCase = updateTaskUseCase
                    // Retrofit builds this service on each TaskEditFragment injection, and the
                    // service type comes from the declared type of the messageService field.
                    instance.messageService = apiClient.create()
                }
                is TasksListFragment -> {
                    instance.viewModelsFactory = viewModelFactory
                    instance.featureToggleRepository = featureToggleRepository
                }
                else -> error("No injection for ${instance.javaClass.name}")
            }
        }
    }
}
