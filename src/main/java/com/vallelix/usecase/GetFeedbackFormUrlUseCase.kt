package com.vallelix.usecase

import com.vallelix.storage.repository.network.NetworkRepositoryCo
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Each active-network emission maps to one value; a malformed url is caught, so the flow keeps
 * running.
 */
class GetFeedbackFormUrlUseCase(private val networkRepository: NetworkRepositoryCo) {

    /** The active network's task feedback form url; null when it has none or it is not a url. */
    fun execute(): Flow<URL?> = networkRepository.observeActiveNetwork().map { network ->
        network.taskFeedbackFormUrl?.let { runCatching { URL(it) }.getOrNull() }
    }
}
