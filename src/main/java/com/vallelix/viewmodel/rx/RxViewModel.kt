/*
 * Posted actions pass through the interactor's processor, each result is folded into the last
 * state by the subclass's reducer, and the newest state reaches lifecycle-bound observers on the
 * main thread until onCleared disposes the chain.
 */
package com.vallelix.viewmodel.rx

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

/** The Rx form of CoViewModel, for the Rx interactors. */
abstract class RxViewModel<A : Any, R : Any, S : Any>(interactor: Interactor<A, R>) : ViewModel() {
    private val actions = PublishSubject.create<A>()
    private val state = MutableLiveData<S>()

    abstract fun getDefaultState(): S

    abstract fun stateReducer(): (S, R) -> S

    /**
     * This chain is built during construction, so actions and state must stay declared above it.
     * scan emits the default state as its seed, so observers get a state before any action is
     * posted.
     */
    private val disposable: Disposable = actions
        .compose(interactor.actionProcessor())
        .scan(getDefaultState()) { state, result -> stateReducer()(state, result) }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { state.value = it }

    fun postAction(action: A) = actions.onNext(action)

    fun observeUiState(owner: LifecycleOwner, observer: Observer<S>) = state.observe(owner, observer)

    override fun onCleared() = disposable.dispose()
}
