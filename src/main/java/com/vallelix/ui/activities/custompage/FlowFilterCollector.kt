/*
 * Passes on only emitted values that are themselves Flow instances and drops everything else.
 */
package com.vallelix.ui.activities.custompage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlowFilterCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is Flow<*>) {
            collector.emit(value)
        }
    }
}
