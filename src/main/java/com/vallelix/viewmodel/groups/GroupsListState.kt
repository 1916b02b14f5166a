package com.vallelix.viewmodel.groups

import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.viewmodel.rx.OneShot

/**
 * A groups list: its groups, the eids whose join or leave request runs, whether another page may
 * follow and whether one is loading. membershipChange holds JoinedGroup, LeftGroup or
 * RequestedMembershipGroup once.
 */
data class GroupsListState(
    val items: List<Pair<GroupModel, GroupsCollectionType>>,
    val joiningGroups: Set<String>,
    val hasMore: Boolean,
    val isLoading: Boolean,
    val membershipChange: OneShot<GroupsListResult>,
    val error: OneShot<Throwable>
)
