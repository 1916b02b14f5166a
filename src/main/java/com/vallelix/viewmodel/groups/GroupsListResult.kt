package com.vallelix.viewmodel.groups

import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.viewmodel.rx.Result

/** What the groups list interactor reports. */
sealed class GroupsListResult : Result {
    /** The listed groups, each with the collection it is shown under, and the eids with a request running. */
    data class ItemsLoaded(
        val items: List<Pair<GroupModel, GroupsCollectionType>>,
        val joiningGroups: Set<String>
    ) : GroupsListResult()

    data class HasMoreChanged(val hasMore: Boolean) : GroupsListResult()

    /**
     * Sets isLoading; LoadingFinished or Error clears it.
     */
    object LoadingStarted : GroupsListResult()

    object LoadingFinished : GroupsListResult()

    object LeftGroup : GroupsListResult()

    /** A join of a private or restricted group: the membership is requested, not granted. */
    object RequestedMembershipGroup : GroupsListResult()

    /**
     * JoinedGroup, LeftGroup and RequestedMembershipGroup all go to membershipChange, so a later
     * one replaces one not yet consumed.
     */
    object JoinedGroup : GroupsListResult()

    /**
     * The reducer also ends loading on this result.
     */
    data class Error(val throwable: Throwable) : GroupsListResult()
}
