package com.vallelix.viewmodel.groups

import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel

/** The groups list: actions go in through postAction, the state comes out through observeUiState. */
class GroupsListViewModel(
    interactor: GroupsListInteractor
) : RxViewModel<GroupsListAction, GroupsListResult, GroupsListState>(interactor) {

    /**
     * hasMore stays false until the first HasMoreChanged.
     */
    override fun getDefaultState() = GroupsListState(
        items = emptyList(),
        joiningGroups = emptySet(),
        hasMore = false,
        isLoading = false,
        membershipChange = OneShot.empty(),
        error = OneShot.empty()
    )

    /**
     * ItemsLoaded replaces items and joiningGroups whole, so each result must carry the full list.
     */
    override fun stateReducer(): (GroupsListState, GroupsListResult) -> GroupsListState = { state, result ->
        when (result) {
            is GroupsListResult.ItemsLoaded -> state.copy(items = result.items, joiningGroups = result.joiningGroups)
            is GroupsListResult.HasMoreChanged -> state.copy(hasMore = result.hasMore)
            // Loading stays set until LoadingFinished or Error arrives.
            GroupsListResult.LoadingStarted -> state.copy(isLoading = true)
            GroupsListResult.LoadingFinished -> state.copy(isLoading = false)
            // The result itself is stored, so the screen can tell the three changes apart.
            GroupsListResult.JoinedGroup,
            GroupsListResult.LeftGroup,
            GroupsListResult.RequestedMembershipGroup -> state.copy(membershipChange = OneShot(result))
            // A failed page load ends without LoadingFinished, so the error also ends the loading.
            is GroupsListResult.Error -> state.copy(isLoading = false, error = OneShot(result.throwable))
        }
    }
}
