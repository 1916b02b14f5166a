package com.vallelix.usecase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class CheckFeatureAnnouncementAvailabilityUseCase {

    /**
     * Follows a flow of the feature announcements there are to show (their ids) and tells for each
     * emission whether any are AVAILABLE.
     */
    fun execute(announcementEids: Flow<Set<String>>): Flow<FeatureAnnouncementAvailability> = flow {
        // Cold: the id flow is collected only when, and as often as, the returned flow is
        // collected.
        announcementEids.collect(AnnouncementAvailabilityCollector(collector = this))
    }
}
