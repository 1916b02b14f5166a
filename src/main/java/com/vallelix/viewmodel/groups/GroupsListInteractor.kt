/*
 * Turns a stream of group-list actions into list results: it loads pages, keeps a stored group
 * list live, and runs join and leave requests. Each action type goes through its own transformer,
 * and the four outputs are merged into one stream. The join and leave paths keep a shared set of
 * group eids with requests in flight. Every ItemsLoaded emitted for LoadData carries that set, so
 * pending groups update without a reload.
 */
package com.vallelix.viewmodel.groups

import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.usecase.GetGroupsUseCaseRx
import com.vallelix.usecase.GroupMetaModel
import com.vallelix.usecase.JoinGroupUseCaseRx
import com.vallelix.usecase.LeaveGroupUseCaseRx
import com.vallelix.usecase.SearchGroupsUseCase
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class GroupsListInteractor(
    private val getGroupsUseCase: GetGroupsUseCaseRx,
    private val searchGroupsUseCase: SearchGroupsUseCase,
    private val joinGroupUseCase: JoinGroupUseCaseRx,
    private val leaveGroupUseCase: LeaveGroupUseCaseRx,
    private val groupRepository: GroupRepository,
    @TimerScheduler private val timerScheduler: Scheduler,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<GroupsListAction, GroupsListResult> {

    /**
     * Group eids whose join or leave request is in flight. It starts as an empty set, so its value
     * is never null.
     */
    private val joinRequestsInProgress = BehaviorSubject.createDefault(emptySet<String>())

    /**
     * switchMap drops the previous LoadData subscription, so only the latest type and parent are
     * observed.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<GroupsListAction.LoadData, GroupsListResult> { dataObservable ->
            dataObservable.switchMap { data ->
                val rawGroupsObservable =
                    groupRepository.observeGroups(data.groupsType, data.parentEid).distinctUntilChanged()
                        .switchMap { groups ->
                            if (data.groupsType == GroupsCollectionType.MY_BUSINESS_UNITS && groups.size == 1) {
                                // A business-unit list with exactly one unit is expanded to that
                                // unit followed by its local departments.
                                loadDepartmentsForUnit(data, groups)
                            } else if (data.groupsType == GroupsCollectionType.MY_LOCAL_DEPARTMENTS && data.parentEid != null) {
                                // A department list opened under a parent puts the parent unit
                                // ahead of the departments.
                                loadUnitForDepartments(data, groups)
                            } else {
                                // Any other case tags each group with the requested collection
                                // type. Two units with MY_BUSINESS_UNITS become two pairs with
                                // that type.
                                Observable.just(groups.map { it to data.groupsType })
                            }
                        }.distinctUntilChanged()
                val joiningGroupsObservable = joinRequestsInProgress.distinctUntilChanged()

                // The latest list and the latest pending set arrive as first and second, so a
                // change to either emits a new ItemsLoaded.
                rawGroupsObservable.combineLatestWithPair(joiningGroupsObservable)
                    .map<GroupsListResult> { GroupsListResult.ItemsLoaded(it.first, it.second) }
            }.distinctUntilChanged()
        }

    /**
     * switchMap cancels an unfinished page load when a newer LoadMore arrives. On success it emits
     * LoadingStarted, HasMoreChanged, then LoadingFinished after 200 ms on the timer scheduler. On
     * failure, Error takes the place of everything after LoadingStarted.
     */
    private val loadMoreProcessor =
        ObservableTransformer<GroupsListAction.LoadMore, GroupsListResult> { action ->
            action.switchMap { loadMore ->
                when (loadMore.groupsType) {
                    GroupsCollectionType.SEARCH -> searchGroupsUseCase.execute(
                        loadMore.networkEid,
                        loadMore.search,
                        loadMore.offset,
                        groupsType = GroupsCollectionType.SEARCH
                    )
                    else -> getGroupsUseCase.execute(
                        loadMore.networkEid,
                        loadMore.groupsType,
                        loadMore.parentEid,
                        loadMore.isAdmin,
                        loadMore.offset
                    )
                }.map<GroupsListResult> {
                    GroupsListResult.HasMoreChanged(it.hasMore)
                }.toObservable().startWithItem(GroupsListResult.LoadingStarted).concatWith(
                    Observable.just(GroupsListResult.LoadingFinished).delay(200, TimeUnit.MILLISECONDS, timerScheduler)
                )
                    .onErrorReturn {
                        GroupsListResult.Error(it)
                    }
            }
        }

    /**
     * flatMap lets several join requests run at once, each for its own group.
     */
    private val joinGroupProcessor =
        ObservableTransformer<GroupsListAction.JoinGroup, GroupsListResult> { action ->
            action.flatMap { groupAction ->
                handleGroupChangeRequest(
                    joinGroupUseCase.execute(groupAction.networkEid, groupAction.groupEid),
                    groupAction.groupEid,
                    groupAction.groupType,
                    true
                )
            }
        }

    /**
     * Works like the join path but calls the leave use case, and its result is always LeftGroup.
     */
    private val leaveGroupProcessor =
        ObservableTransformer<GroupsListAction.LeaveGroup, GroupsListResult> { action ->
            action.flatMap { groupAction ->
                handleGroupChangeRequest(
                    leaveGroupUseCase.execute(groupAction.networkEid, groupAction.groupEid),
                    groupAction.groupEid,
                    groupAction.groupType,
                    false
                )
            }
        }

    override fun actionProcessor(): ObservableTransformer<in GroupsListAction, out GroupsListResult> {
        // publish shares one upstream subscription among the four ofType branches, so each action
        // reaches only its matching processor. All work is moved to the IO scheduler first.
        return ObservableTransformer { actions ->
            actions.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(GroupsListAction.LoadMore::class.java).compose(loadMoreProcessor),
                        shared.ofType(GroupsListAction.LoadData::class.java).compose(subscribeToDataProcessor),
                        shared.ofType(GroupsListAction.JoinGroup::class.java).compose(joinGroupProcessor),
                        shared.ofType(GroupsListAction.LeaveGroup::class.java).compose(leaveGroupProcessor)
                    )
                )
            }
        }
    }

    /**
     * Synchronized because concurrent requests each read the set and then write a new one. Without
     * the lock, one update could overwrite the other and lose an eid.
     */
    @Synchronized
    private fun updateJoinRequestProgressStatus(groupEid: String, inProgress: Boolean) {
        // Non-null because the subject was created with a default value.
        val requests = joinRequestsInProgress.value!!
        joinRequestsInProgress.onNext(
            if (inProgress) requests + groupEid
            else requests - groupEid
        )
    }

    /**
     * Marks the group pending on subscribe and clears it on completion or error. After success it
     * emits one outcome; on failure it emits Error instead.
     */
    private fun handleGroupChangeRequest(
        operation: Completable,
        groupEid: String,
        groupType: GroupType,
        isJoin: Boolean
    ) =
        operation
            .doOnSubscribe { updateJoinRequestProgressStatus(groupEid, true) }
            .doOnComplete { updateJoinRequestProgressStatus(groupEid, false) }
            .doOnError { updateJoinRequestProgressStatus(groupEid, false) }
            .toObservable<GroupsListResult>()
            .concatWith(
                when {
                    !isJoin -> GroupsListResult.LeftGroup
                    // A successful join of a PRIVATE or RESTRICTED group yields
                    // RequestedMembershipGroup; other types yield JoinedGroup.
                    groupType == GroupType.PRIVATE || groupType == GroupType.RESTRICTED -> {
                        GroupsListResult.RequestedMembershipGroup
                    }
                    else -> GroupsListResult.JoinedGroup
                }
            ).onErrorReturn { GroupsListResult.Error(it) }

    /**
     * For a single business unit in [loadedUnits], fetches its local departments and then
     * emits the unit followed by the departments stored for it. A failed fetch still
     * falls through to the stored departments.
     */
    private fun loadDepartmentsForUnit(
        data: GroupsListAction.LoadData,
        loadedUnits: List<GroupModel>
    ): Observable<List<Pair<GroupModel, GroupsCollectionType>>> {
        // Admin status comes only from the first unit's role being exactly "admin".
        val isAdmin = loadedUnits.first().endUserMetadata?.role == "admin"
        // Fetches the unit's departments. onErrorReturn replaces a failure with a meta value, so
        // the chain still goes on to read stored departments.
        val departments = getGroupsUseCase.execute(
            data.networkEid,
            GroupsCollectionType.MY_LOCAL_DEPARTMENTS,
            loadedUnits.first().eid,
            isAdmin
        )
            .onErrorReturn { GroupMetaModel(true) }
            .flatMapObservable {
                // This keeps emitting whenever the stored departments for this unit change, not
                // just once.
                groupRepository.observeGroups(
                    GroupsCollectionType.MY_LOCAL_DEPARTMENTS,
                    loadedUnits.first().eid
                )
            }

        // The unit comes first, then each department. One unit and three departments give four
        // pairs.
        return departments.map { loadedDepartments ->
            loadedUnits.map { it to GroupsCollectionType.MY_BUSINESS_UNITS } +
                loadedDepartments.map { it to GroupsCollectionType.MY_LOCAL_DEPARTMENTS }
        }
    }

    private fun loadUnitForDepartments(
        data: GroupsListAction.LoadData,
        loadedDepartments: List<GroupModel>
    ) = groupRepository.observeGroup(data.parentEid!!).map {
        val parentUnit = it.toNullable()
        val groups = mutableListOf<Pair<GroupModel, GroupsCollectionType>>()
        // If the parent unit is not stored, the list holds only the departments.
        if (parentUnit != null) {
            groups.add(parentUnit to GroupsCollectionType.MY_BUSINESS_UNITS)
        }
        groups + loadedDepartments.map { it to GroupsCollectionType.MY_LOCAL_DEPARTMENTS }
    }
}
