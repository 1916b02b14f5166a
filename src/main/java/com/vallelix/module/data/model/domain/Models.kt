/*
 * Holds domain models for users, groups, devices and notification settings, with extension
 * functions that map API responses into them. Unlike the message enums, group types have no
 * fallback, so an unknown type stays null.
 */
package com.vallelix.module.data.model.domain

import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.UserResponse

data class UserModel(val eid: String, val name: Name, val avatarUrl: String?, val userState: UserState) {
    data class Name(val fullName: String)

    enum class UserState { ACTIVE, ANONYMIZED }
}

/**
 * The state is matched against the enum names ignoring case, so "anonymized" gives ANONYMIZED, and
 * a null or unknown value gives ACTIVE.
 */
fun UserResponse.toModel() = UserModel(
    eid = eid,
    name = UserModel.Name(fullName),
    avatarUrl = avatarUrl,
    userState = UserModel.UserState.values().firstOrNull { it.name.equals(userState, true) } ?: UserModel.UserState.ACTIVE
)

data class GroupModel(
    val eid: String,
    val name: String,
    val type: GroupType?,
    val emblemThumbnailUrl: String?,
    val defaultEmblemThumbnailUrl: String?,
    val endUserMetadata: GroupResponse.EndUserMetadata?
)

/**
 * A null type becomes "", which matches no entry, so the model's type is null, just as for an
 * unknown type.
 */
fun GroupResponse.toModel() = GroupModel(eid, name, GroupType.parse(type.orEmpty()), emblemThumbnailUrl, defaultEmblemThumbnailUrl, endUserMetadata)

enum class GroupType(val type: String) {
    PUBLIC("public"), RESTRICTED("restricted"), PRIVATE("private"), SECRET("secret"),
    BUSINESS_UNIT("business_unit"), LOCAL_DEPARTMENT("local_department"), DEPARTMENT("department");

    companion object {
        /**
         * A case-sensitive match, e.g. "Public" returns null.
         */
        fun parse(type: String): GroupType? = values().firstOrNull { it.type == type }
    }
}

/** A network's own name for an organisational group type; a blank name gives none. */
data class LocalizedGroupType(val name: String) {
    companion object {
        /**
         * A non-blank name is kept untrimmed, so " HR " keeps its spaces.
         */
        fun parse(name: String?): LocalizedGroupType? = name?.takeIf { it.isNotBlank() }?.let(::LocalizedGroupType)
    }
}

enum class GroupsCollectionType {
    MY_BASIC_GROUPS_SEARCH, SEARCH, MY_BUSINESS_UNITS_SEARCH, MY_DEPARTMENTS_SEARCH,
    MY_BASIC_GROUPS_STRUCTURED, MY_BUSINESS_UNITS_STRUCTURED, MY_DEPARTMENTS_STRUCTURED,
    NON_ENTERPRISE_GROUPS, MY_BUSINESS_UNITS, MY_LOCAL_DEPARTMENTS
}

data class DeviceModel(val deviceId: String, val privacyLevel: DeviceResponse.PrivacyLevel) {
    companion object {
        /**
         * Copies just the two fields the model keeps.
         */
        fun fromLegacy(device: DeviceResponse) = DeviceModel(device.deviceId, device.privacyLevel)
    }
}

enum class NotificationItem { NEW_UPDATE_ON_TIMELINE }

data class NotificationModel(val notificationItem: NotificationItem, val enabled: Boolean)
