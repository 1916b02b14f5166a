package com.vallelix.usecase

/** Whether there are feature announcements to show. */
enum class FeatureAnnouncementAvailability {
    /**
     * At least one announcement is waiting to be shown.
     */
    AVAILABLE,
    /**
     * None are waiting.
     */
    NOT_AVAILABLE
}
