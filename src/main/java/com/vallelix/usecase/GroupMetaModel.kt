package com.vallelix.usecase

/** What a loaded page of groups tells beyond the groups: whether another page may follow. */
data class GroupMetaModel(val hasMore: Boolean)
