package com.vallelix.viewmodel.coroutines

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.vallelix.viewmodel.rx.CoInteractor
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.launch

/**
 * Posts actions into the interactor, reduces its results with [stateReducer] starting from
 * [getDefaultState], and hands each state to the observers on the main thread.
 */
abstract class CoViewModel<A, R, S>(interactor: CoInteractor<A, R>) : ViewModel() {
    /**
     * Shared, so every branch the interactor filters from it sees each action (a channel hands each
     * to one collector only); the interactor subscribes within init, on the main thread.
     */
    private val actions = MutableSharedFlow<A>(extraBufferCapacity = Int.MAX_VALUE)
    /**
     * Holds no value until the fold's first state, the default, is posted.
     */
    private val state = MutableLiveData<S>()

    abstract fun getDefaultState(): S

    abstract fun stateReducer(): (S, R) -> S

    init {
        viewModelScope.launch {
            // runningFold emits the default state first, then one state per result.
            interactor.actionProcessor(actions)
                .runningFold(getDefaultState(), stateReducer())
                .collect { state.postValue(it) }
        }
    }

    fun postAction(action: A) {
        // With an unbounded buffer, tryEmit never fails. An action emitted with no subscriber yet
        // is dropped, because there is no replay.
        actions.tryEmit(action)
    }

    fun observeUiState(owner: LifecycleOwner, observer: Observer<S>) = state.observe(owner, observer)
}
