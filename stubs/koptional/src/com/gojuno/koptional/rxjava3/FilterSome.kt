// Stand-in for com.gojuno.koptional (not served by the registry): only the members this app calls.
package com.gojuno.koptional.rxjava3

import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Keeps only Some items and unwraps them; a Single may then hold nothing, so it becomes a Maybe.
 */
@JvmName("filterSomeObservable")
fun <T : Any> Observable<out Optional<T>>.filterSome(): Observable<T> =
    filter { it is Some }.map { (it as Some).value }

@JvmName("filterSomeMaybe")
fun <T : Any> Maybe<out Optional<T>>.filterSome(): Maybe<T> =
    filter { it is Some }.map { (it as Some).value }

@JvmName("filterSomeSingle")
fun <T : Any> Single<out Optional<T>>.filterSome(): Maybe<T> =
    filter { it is Some }.map { (it as Some).value }
