/*
 * Coroutine form of the combined toggles. The local toggles come from an RxJava source, so they
 * are mirrored into a StateFlow and then combined with the active network's features.
 */
package com.vallelix.storage.repository.featuretoggle

import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.storage.repository.network.NetworkRepositoryCo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/** The active network's feature toggles combined with the local ones. */
class FeatureToggleRepositoryCo(
    private val networkRepository: NetworkRepositoryCo,
    private val localFeatureToggleRepository: LocalFeatureToggleRepository
) {
    /**
     * Null until the local source first emits; filterNotNull keeps the combination from starting
     * before then.
     */
    private val localToggles = MutableStateFlow<LocalFeatureToggleModel?>(null)

    init {
        // Each local emission overwrites the StateFlow's single value, and a value equal to the
        // current one does not reach collectors again.
        localFeatureToggleRepository.observe().subscribe { localToggles.value = it }
    }

    fun observeCombinedToggles(): Flow<FeatureToggleModel> =
        combine(
            networkRepository.observeActiveNetwork().map { it.features ?: FeaturesResponse() },
            localToggles.filterNotNull(),
            FeatureToggleModel::getCombinedToggles
        ).distinctUntilChanged()
}
