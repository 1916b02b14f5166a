package com.vallelix.viewmodel.groups

import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.viewmodel.rx.Action

/** What a groups list asks its interactor to do. */
sealed class GroupsListAction : Action {
    /** Follows the stored list of this collection (and parent) for as long as it is subscribed. */
    data class LoadData(
        val networkEid: String,
        val groupsType: GroupsCollectionType,
        val parentEid: String?
    ) : GroupsListAction()

    /** Fetches the page at offset into the stored list; SEARCH pages are searched with search. */
    data class LoadMore(
        val networkEid: String,
        val search: String,
        val offset: Int,
        val groupsType: GroupsCollectionType,
        val parentEid: String?,
        val isAdmin: Boolean
    ) : GroupsListAction()

    /**
     * For a private or restricted group, the answer is RequestedMembershipGroup, not JoinedGroup.
     */
    data class JoinGroup(val networkEid: String, val groupEid: String, val groupType: GroupType) : GroupsListAction()

    /**
     * While the request runs, groupEid is listed in ItemsLoaded.joiningGroups.
     */
    data class LeaveGroup(val networkEid: String, val groupEid: String, val groupType: GroupType) : GroupsListAction()
}
