/*
 * Combines the active network's server features with the local toggles through
 * FeatureToggleModel.getCombinedToggles, and emits again whenever either source changes.
 */
package com.vallelix.storage.repository.featuretoggle

import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import io.reactivex.rxjava3.core.Observable

/** The active network's feature toggles combined with the local ones. */
class FeatureToggleRepository(
    private val networkRepository: NetworkRepositoryRx,
    private val localFeatureToggleRepository: LocalFeatureToggleRepository
) {
    /**
     * combineLatest emits nothing until both sources have emitted once. A network without features
     * counts as an empty FeaturesResponse.
     */
    fun observeCombinedToggles(): Observable<FeatureToggleModel> =
        Observable.combineLatest(
            networkRepository.observeActiveNetwork().map { it.features ?: FeaturesResponse() },
            localFeatureToggleRepository.observe(),
            FeatureToggleModel::getCombinedToggles
        ).distinctUntilChanged()
}
