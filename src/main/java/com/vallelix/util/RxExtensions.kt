package com.vallelix.util

import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/** Emits [item] after this Observable completes. */
fun <T : Any> Observable<T>.concatWith(item: T): Observable<T> = concatWith(Observable.just(item))

/**
 * Lets `disposables += ...` add to the composite. If the composite is already disposed, the added
 * one is disposed at once.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

/** Completes unless the subscriber is already gone. */
fun CompletableEmitter.tryOnComplete() {
    // Skipping a disposed emitter avoids emitting to a subscriber that has gone.
    if (!isDisposed) onComplete()
}

/** Succeeds with [value] unless the subscriber is already gone. */
fun <T : Any> SingleEmitter<T>.tryOnSuccess(value: T) {
    if (!isDisposed) onSuccess(value)
}
