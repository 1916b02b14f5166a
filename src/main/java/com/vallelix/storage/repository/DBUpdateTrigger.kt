package com.vallelix.storage.repository

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** What a database write touched. Global is signalled by every write. */
enum class DBUpdateTriggerIndex { Global, Tasks }

/**
 * Tells observers of an index that the database changed, so they re-read. Each stream emits at
 * once on subscription, so an observer reads the current content first.
 */
class DBUpdateTrigger {
    /**
     * Counters only grow, so each trigger differs from the last value and a StateFlow does not
     * skip it as unchanged.
     */
    private val subjects = DBUpdateTriggerIndex.values().associateWith { BehaviorSubject.createDefault(0L) }
    private val flows = DBUpdateTriggerIndex.values().associateWith { MutableStateFlow(0L) }

    fun observe(index: DBUpdateTriggerIndex): Observable<*> = subjects.getValue(index)

    fun observeCo(index: DBUpdateTriggerIndex): Flow<*> = flows.getValue(index)

    /**
     * Reading then emitting the subject's value must not interleave, or two triggers could emit
     * the same count.
     */
    @Synchronized
    fun trigger(index: DBUpdateTriggerIndex) {
        // distinct keeps Global from being bumped twice when index is Global.
        listOf(index, DBUpdateTriggerIndex.Global).distinct().forEach {
            val subject = subjects.getValue(it)
            subject.onNext(subject.value!! + 1)
            flows.getValue(it).value += 1
        }
    }
}
