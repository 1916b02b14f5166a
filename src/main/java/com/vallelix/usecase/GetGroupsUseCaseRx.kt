/*
 * Wraps the callback-based legacy group loader in a Single, writes each page into the reactive
 * GroupRepository and reduces the result to whether another page may follow. The callback's second
 * argument is ignored, and results are delivered on the injected IO scheduler.
 */
package com.vallelix.usecase

import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.util.tryOnSuccess
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single

/**
 * Two repositories share the simple name GroupRepository: the fully qualified legacyRepository
 * fetches, groupRepository stores.
 */
class GetGroupsUseCaseRx(
    private val legacyRepository: com.vallelix.storage.repository.group.GroupRepository,
    private val groupRepository: GroupRepository,
    @IoScheduler private val scheduler: Scheduler
) {
    /**
     * Loads one page of the collection (all groups for an admin, else only the user's) into
     * groupRepository: the first page replaces the list, later pages are appended. Reports whether
     * more may follow: a full page says yes.
     */
    fun execute(
        networkEid: String,
        groupsType: GroupsCollectionType,
        parentEid: String?,
        isAdmin: Boolean,
        offset: Int = 0
    ): Single<GroupMetaModel> =
        Single.create<List<GroupResponse>> { emitter ->
            legacyRepository.getGroups(
                networkEid,
                groupsType,
                parentEid,
                if (isAdmin) SCOPE_ALL else SCOPE_MY_GROUPS,
                LIMIT,
                offset,
                { groups, _ -> emitter.tryOnSuccess(groups) },
                { emitter.tryOnError(it) }
            )
        }
            .doOnSuccess { groups ->
                val models = groups.map { it.toModel() }
                // Offset 0 marks a fresh load, so the stored list is replaced; any other offset
                // extends the list already stored for this type and parent.
                if (offset == 0) {
                    groupRepository.saveGroups(groupsType, parentEid, models)
                } else {
                    groupRepository.addGroups(groupsType, parentEid, models)
                }
            }
            .map { groups -> GroupMetaModel(groups.size == LIMIT) }
            .observeOn(scheduler)

    private companion object {
        // Page size: offset 0 loads groups 0 to 19, and the next call passes offset 20. A page of
        // exactly 20 reports hasMore even when nothing follows; the next, empty page then reports
        // false and appends nothing.
        const val LIMIT = 20
        // Scope values sent to the legacy loader; admins get SCOPE_ALL, everyone else
        // SCOPE_MY_GROUPS.
        const val SCOPE_ALL = "all"
        const val SCOPE_MY_GROUPS = "my_groups"
    }
}
