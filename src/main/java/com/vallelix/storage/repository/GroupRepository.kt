package com.vallelix.storage.repository

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.GroupModel
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.IDBHandler
import com.vallelix.usecase.GroupContainer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * In-memory group lists, keyed by collection type and parent; a group changed through updateGroup
 * changes in every list that holds it.
 */
class GroupRepository(private val dbHandler: IDBHandler) {
    /**
     * Starts from an empty map, so the value!! reads below never meet null. A null parentEid is a
     * key of its own.
     */
    private val collections = BehaviorSubject.createDefault(mapOf<Pair<GroupsCollectionType, String?>, List<GroupModel>>())

    /**
     * An unsaved key gives an empty list. A change to another key does not re-emit, because the
     * list stays equal.
     */
    fun observeGroups(type: GroupsCollectionType, parentEid: String?): Observable<List<GroupModel>> =
        collections.map { it[type to parentEid].orEmpty() }.distinctUntilChanged()

    /**
     * Takes the first match across all lists. updateGroup keeps every copy equal, so the list the
     * match comes from doesn't matter. Absent gives None.
     */
    fun observeGroup(eid: String): Observable<Optional<GroupModel>> =
        collections.map { lists -> lists.values.flatten().firstOrNull { it.eid == eid }.toOptional() }.distinctUntilChanged()

    /**
     * Each writer reads the current map and publishes a new one. The lock keeps concurrent writers
     * from dropping each other's change.
     */
    @Synchronized
    fun saveGroups(type: GroupsCollectionType, parentEid: String?, groups: List<GroupModel>) {
        collections.onNext(collections.value!! + ((type to parentEid) to groups))
    }

    @Synchronized
    fun addGroups(type: GroupsCollectionType, parentEid: String?, groups: List<GroupModel>) {
        val lists = collections.value!!
        collections.onNext(lists + ((type to parentEid) to lists[type to parentEid].orEmpty() + groups))
    }

    @Synchronized
    fun updateGroup(group: GroupModel) {
        // Only replaces a group that some list already holds. A group held by no list is never
        // inserted.
        collections.onNext(collections.value!!.mapValues { (_, groups) -> groups.map { if (it.eid == group.eid) group else it } })
    }

    /** Stores the fetched group in the database; the lists change only on commitAddGroup. */
    fun addGroup(container: GroupContainer) {
        dbHandler.addGroup(container.group)
    }

    /** Publishes the fetched group to every list that holds it. */
    fun commitAddGroup(container: GroupContainer) {
        // Reaches only lists that already hold the group, as updateGroup never adds.
        updateGroup(container.group.toModel())
    }
}
