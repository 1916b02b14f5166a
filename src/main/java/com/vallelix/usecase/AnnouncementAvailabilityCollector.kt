/*
 * Turns each emitted set of strings into an availability value: any non-empty set gives AVAILABLE
 * and an empty set gives NOT_AVAILABLE, so a one-element set yields AVAILABLE.
 */
package com.vallelix.usecase

import kotlinx.coroutines.flow.FlowCollector

internal class AnnouncementAvailabilityCollector(
    private val collector: FlowCollector<FeatureAnnouncementAvailability>
) : FlowCollector<Set<String>> {

    override suspend fun emit(value: Set<String>) {
        val availability = if (value.isNotEmpty()) {
            FeatureAnnouncementAvailability.AVAILABLE
        } else {
            FeatureAnnouncementAvailability.NOT_AVAILABLE
        }

        collector.emit(availability)
    }
}
