/*
 * Pairs the latest values of two streams, for Kotlin flows and RxJava observables alike: nothing
 * is emitted until both sides have emitted once, then each new value from either side is paired
 * with the other's latest.
 */
package com.vallelix.util

import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

fun <A, B> Flow<A>.combineLatestWithPair(other: Flow<B>): Flow<Pair<A, B>> =
    combine(this, other) { a, b -> Pair(a, b) }

/**
 * Renamed on the JVM because the extension above compiles to the same static signature, taking two
 * Flows.
 */
@JvmName("combineLatestWithPairOf")
fun <A, B> combineLatestWithPair(a: Flow<A>, b: Flow<B>): Flow<Pair<A, B>> = a.combineLatestWithPair(b)

fun <A : Any, B : Any> Observable<A>.combineLatestWithPair(other: Observable<B>): Observable<Pair<A, B>> =
    Observable.combineLatest(this, other) { a, b -> Pair(a, b) }

@JvmName("combineLatestWithPairOf")
fun <A : Any, B : Any> combineLatestWithPair(a: Observable<A>, b: Observable<B>): Observable<Pair<A, B>> =
    a.combineLatestWithPair(b)
