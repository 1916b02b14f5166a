/*
 * Data classes for API responses: users, networks and their feature flags, groups, devices,
 * tracking, notification settings, search suggestions, files, timelines, pinned messages, comments
 * and translations. Each of the ten feature flags starts false. The groups and the pinned messages
 * come wrapped in an embedded object.
 */
package com.vallelix.module.data.model.api.response

data class UserResponse(
    val eid: String = "",
    val fullName: String = "",
    val primaryEmail: String? = null,
    val avatarUrl: String? = null,
    val userState: String? = null
)

/**
 * features and groupTypeNames are nullable, so callers must also handle a network that has
 * neither.
 */
data class NetworkResponse(
    val eid: String = "",
    val name: String = "",
    val customSupportUrl: String? = null,
    val features: FeaturesResponse? = null,
    /** The network's own names for its organisational group types, keyed by GroupType.type. */
    val groupTypeNames: Map<String, String>? = null,
    val taskFeedbackFormUrl: String? = null
)

/**
 * Every flag defaults to false, so a feature counts as off unless it is set to true.
 */
data class FeaturesResponse(
    val eventRemindersEnabled: Boolean = false,
    val featureAnnouncementsEnabled: Boolean = false,
    val scheduledNewsEnabled: Boolean = false,
    val advancedUserDeletion: Boolean = false,
    val trackingUsersEnabled: Boolean = false,
    val activityControlEnabled: Boolean = false,
    val acknowledgeableNews: Boolean = false,
    val searchV2: Boolean = false,
    val searchFeedback: Boolean = false,
    val customMenu: Boolean = false,
    val taskManagement: Boolean = false,
    val taskManagementFeedback: Boolean = false,
    val multiplePins: Boolean = false,
    val pinningPolls: Boolean = false
)

/**
 * The type, the emblem urls and endUserMetadata may all be null.
 */
data class GroupResponse(
    val eid: String = "",
    val name: String = "",
    val type: String? = null,
    val emblemThumbnailUrl: String? = null,
    val defaultEmblemThumbnailUrl: String? = null,
    val endUserMetadata: EndUserMetadata? = null
) {
    /** How the active user relates to the group: role, and whether its notifications are on. */
    data class EndUserMetadata(val role: String? = null, val enabled: Boolean = false)
}

/**
 * The groups sit under embedded, one level below the top of the response.
 */
data class GroupsCollectionResponse(val embedded: Embedded) {
    data class Embedded(val groups: List<GroupResponse>)
}

class FeedbackResponse(val message: String? = null)

/**
 * privacyLevel defaults to HIGH when none is given.
 */
data class DeviceResponse(val deviceId: String = "", val privacyLevel: PrivacyLevel = PrivacyLevel.HIGH) {
    enum class PrivacyLevel { HIGH, LOW }
}

/**
 * Both tracking and entry are nullable, so reading distinctId takes two null checks.
 */
class EndUserMetaDataResponse(val tracking: TrackingInfo? = null) {
    class TrackingInfo(val entry: TrackingEntry? = null) {
        data class TrackingEntry(val distinctId: String, val enabled: Boolean)
    }
}

enum class NotificationTypeResponse { NEW_TIMELINE_UPDATE }

/**
 * Maps each notification type to the targets it goes to; the whole map may be null.
 */
data class UserSettingsResponse(val notifications: Map<NotificationTypeResponse, List<NotificationTarget>>? = null) {
    enum class NotificationTarget { MOBILE, EMAIL }
}

/**
 * suggestions defaults to an empty list, never null.
 */
data class SuggestionsResponse(val suggestions: List<Suggestion> = emptyList()) {
    /**
     * type and description are nullable, unlike eid and text.
     */
    data class Suggestion(
        val type: SuggestionType?,
        val eid: String,
        val text: String,
        val description: String?
    ) {
        enum class SuggestionType { NEWS_ITEM, GROUP, USER, EVENT, POLL }
    }
}

data class FileResponse(val eid: String)

/**
 * messages may be null, unlike the empty default list in CommentsResponse.
 */
data class TimelineResponse(val messages: List<MessageResponse>?)

/**
 * Same nesting as GroupsCollectionResponse: the list sits under embedded.
 */
data class PinnedMessagesResponse(val embedded: Embedded) {
    data class Embedded(val messages: List<MessageResponse>)
}

/** A page of a parent's comments, newest first; hasMore when older ones follow. */
data class CommentsResponse(val comments: List<MessageResponse> = emptyList(), val hasMore: Boolean = false)

/** A message's text translated into the user's language. */
data class TranslationResponse(val eid: String = "", val title: String? = null, val body: String = "")
