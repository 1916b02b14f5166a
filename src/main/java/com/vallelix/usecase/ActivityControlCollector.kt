/*
 * Adapts a collector of Booleans so it can receive feature toggle models, passing on only each
 * model's activityControl value.
 */
package com.vallelix.usecase

import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import kotlinx.coroutines.flow.FlowCollector

internal class ActivityControlCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<FeatureToggleModel> {

    override suspend fun emit(value: FeatureToggleModel) {
        collector.emit(value.activityControl)
    }
}
