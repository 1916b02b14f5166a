/*
 * Keeps the latest tracking entry and exposes it both as an RxJava Observable and as a coroutine
 * Flow. Saving writes the same Optional into both holders, with null stored as None.
 */
package com.vallelix.storage.repository

import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.EndUserMetaDataResponse.TrackingInfo.TrackingEntry
import com.vallelix.util.filterSome as filterSomeFlow
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

class TrackingRepository(
    @IoScheduler private val ioScheduler: Scheduler
) {
    private val trackingSubject = BehaviorSubject.create<Optional<TrackingEntry>>()
    /**
     * Starts at None; as a StateFlow it also ignores a save equal to the current value.
     */
    private val trackingFlow = MutableStateFlow<Optional<TrackingEntry>>(None)

    /**
     * filterSome drops None, and distinctUntilChanged then runs on entries only, so saving A, then
     * null, then A again emits A just once.
     */
    fun observeTrackingEntry(): Observable<TrackingEntry> =
        trackingSubject
            .observeOn(ioScheduler)
            .filterSome()
            .distinctUntilChanged()

    fun observeTrackingEntryCo(): Flow<TrackingEntry> =
        trackingFlow
            .asSharedFlow()
            .filterSomeFlow()

    fun saveTrackingEntry(entry: TrackingEntry?) {
        trackingSubject.onNext(entry.toOptional())
        trackingFlow.tryEmit(entry.toOptional())
    }
}
