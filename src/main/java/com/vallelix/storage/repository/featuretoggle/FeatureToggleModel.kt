/*
 * Holds the app's feature flags as immutable booleans, each one off unless set. The companion
 * merges a server features response with the locally stored toggles into one model, so callers
 * read a single object whatever the source of each flag.
 */
package com.vallelix.storage.repository.featuretoggle

import com.vallelix.module.data.model.api.response.FeaturesResponse

/**
 * Because every parameter has a default, FeatureToggleModel() with no arguments is an all-off
 * model.
 */
data class FeatureToggleModel(
    val eventReminders: Boolean = false,
    val isFeatureAnnouncementEnabled: Boolean = false,
    val scheduledNews: Boolean = false,
    val anonymizedUser: Boolean = false,
    val trackingUsers: Boolean = false,
    val activityControl: Boolean = false,
    val acknowledgeableNews: Boolean = false,
    val searchV2: Boolean = false,
    val searchFeedback: Boolean = false,
    val postableOptionsEndpoint: Boolean = false,
    val customMenu: Boolean = false,
    val taskManagement: Boolean = false,
    val taskManagementFeedback: Boolean = false,
    val multiplePins: Boolean = false,
    val pinningPolls: Boolean = false,
    val customPageLinkNavigation: Boolean = false
) {
    companion object {
        /**
         * Takes every flag from networkToggles except postableOptionsEndpoint and
         * customPageLinkNavigation, which come from localToggles. Some names differ between the
         * two sides: anonymizedUser is read from advancedUserDeletion, and
         * isFeatureAnnouncementEnabled from featureAnnouncementsEnabled.
         */
        fun getCombinedToggles(
            networkToggles: FeaturesResponse,
            localToggles: LocalFeatureToggleModel
        ) = FeatureToggleModel(
            eventReminders = networkToggles.eventRemindersEnabled,
            isFeatureAnnouncementEnabled = networkToggles.featureAnnouncementsEnabled,
            scheduledNews = networkToggles.scheduledNewsEnabled,
            anonymizedUser = networkToggles.advancedUserDeletion,
            trackingUsers = networkToggles.trackingUsersEnabled,
            activityControl = networkToggles.activityControlEnabled,
            acknowledgeableNews = networkToggles.acknowledgeableNews,
            searchV2 = networkToggles.searchV2,
            searchFeedback = networkToggles.searchFeedback,
            postableOptionsEndpoint = localToggles.postableOptionsEndpoint,
            customMenu = networkToggles.customMenu,
            taskManagement = networkToggles.taskManagement,
            taskManagementFeedback = networkToggles.taskManagementFeedback,
            multiplePins = networkToggles.multiplePins,
            pinningPolls = networkToggles.pinningPolls,
            customPageLinkNavigation = localToggles.customPageLinkNavigation
        )
    }
}
