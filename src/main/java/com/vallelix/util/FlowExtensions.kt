package com.vallelix.util

import com.gojuno.koptional.Optional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.mapNotNull

/** Emits the values of [com.gojuno.koptional.Some] and drops [com.gojuno.koptional.None]. */
fun <T : Any> Flow<Optional<T>>.filterSome(): Flow<T> = mapNotNull { it.toNullable() }

/** Passes on only the values that are a [T]; all others are dropped, not cast. */
inline fun <reified T> Flow<*>.toTypedFlow(): Flow<T> = filterIsInstance<T>()
