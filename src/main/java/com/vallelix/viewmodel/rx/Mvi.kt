package com.vallelix.viewmodel.rx

import io.reactivex.rxjava3.core.ObservableTransformer
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.flow.Flow

/** What a screen asks its interactor to do. */
interface Action

/** What an interactor reports back; a view model reduces results into its state. */
interface Result

/** Turns a stream of actions into a stream of results. */
interface Interactor<A : Any, R : Any> {
    /**
     * Applied once per view model, when its state stream is built in the constructor.
     */
    fun actionProcessor(): ObservableTransformer<in A, out R>
}

/** A part of an interactor, in the same shape, that several interactors share. */
interface InteractorDelegate<A : Any, R : Any> {
    fun actionProcessor(): ObservableTransformer<in A, out R>
}

/** The coroutine form of [Interactor]. */
interface CoInteractor<A, R> {
    fun actionProcessor(action: Flow<A>): Flow<R>
}

/**
 * A value in a state that each kind of consumer takes once (a navigation, an error to show). Screens
 * pass their state as the consumer, and later states carry the same OneShot, so consumers are told
 * apart by class.
 */
class OneShot<T>(private val value: T?) {
    /**
     * Keyed by the consumer's class and held weakly. put returning null marks that class's first
     * ask.
     */
    private val consumers = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())

    /** The value the first time this consumer asks, then null. */
    fun get(consumer: Any): T? = if (value != null && consumers.put(consumer.javaClass, true) == null) value else null

    companion object {
        /**
         * Holds no value, so get never records a consumer and always returns null.
         */
        fun <T> empty(): OneShot<T> = OneShot(null)
    }
}
