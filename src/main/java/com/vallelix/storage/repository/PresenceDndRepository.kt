package com.vallelix.storage.repository

import com.vallelix.dagger.IoScheduler
import com.vallelix.service.Status
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * In-memory storage of presence and Do Not Disturb (DND) states of users, keyed by user eid.
 */
class PresenceDndRepository(@IoScheduler private val scheduler: Scheduler) {
    /**
     * One shared trigger for every eid, so any save makes all observers re-read their maps.
     * distinctUntilChanged then drops the repeats for eids that did not change.
     */
    private val userUpdatedTrigger = BehaviorSubject.createDefault(Unit)
    private val presenceMap = ConcurrentHashMap<String, Status>()
    private val dndMap = ConcurrentHashMap<String, Boolean>()
    /**
     * Replay of one lets each new collector get the current values at once. The extra buffer lets
     * tryEmit from the save methods succeed without suspending while collectors are slow.
     */
    private val userUpdatedTriggerCo = MutableSharedFlow<Unit>(replay = 1, extraBufferCapacity = 64)

    init {
        // Seeds the replay cache so a collector that starts before any save still gets the default
        // pair.
        userUpdatedTriggerCo.tryEmit(Unit)
    }

    /**
     * Returns observable stream of the presence status of the [eid] or [Status.Offline]
     */
    fun observePresenceByUserEid(eid: String): Observable<Status> {
        // The default value means a subscriber gets its current status immediately, even for an
        // eid that was never saved.
        return userUpdatedTrigger
            .observeOn(scheduler)
            .map { presenceMap[eid] ?: Status.Offline(null) }
            .distinctUntilChanged()
    }

    /**
     * Returns observable stream of the DND status of the [eid] or false
     */
    fun observeDndByUserEid(eid: String): Observable<Boolean> {
        return userUpdatedTrigger
            .observeOn(scheduler)
            .map { dndMap[eid] ?: false }
            .distinctUntilChanged()
    }

    /**
     * Returns flow of the presence status and DND status of the [eid],
     * or [Status.Offline] and `false` otherwise.
     */
    fun observePresenceDndByUserEid(eid: String): Flow<Pair<Status, Boolean>> {
        return userUpdatedTriggerCo
            .asSharedFlow()
            .map { Pair(presenceMap[eid] ?: Status.Offline(null), dndMap[eid] ?: false) }
            .distinctUntilChanged()
    }

    fun saveUserPresence(userEid: String, status: Status) {
        // The map must be written before the trigger fires, so observers re-reading on the signal
        // see the new value.
        presenceMap[userEid] = status
        userUpdatedTrigger.onNext(Unit)
        userUpdatedTriggerCo.tryEmit(Unit)
    }

    fun saveUserDnd(userEid: String, dnd: Boolean) {
        dndMap[userEid] = dnd
        userUpdatedTrigger.onNext(Unit)
        userUpdatedTriggerCo.tryEmit(Unit)
    }
}
