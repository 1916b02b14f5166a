/*
 * Lazily maps feature toggle models to Booleans: nothing is read from upstream until collect wraps
 * the downstream collector in an ActivityControlCollector.
 */
package com.vallelix.usecase

import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActivityControlFlow(
    private val upstream: Flow<FeatureToggleModel>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ActivityControlCollector(collector = collector))
    }
}
