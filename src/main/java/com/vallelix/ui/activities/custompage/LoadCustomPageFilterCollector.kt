/*
 * Forwards only LoadCustomPage actions to the wrapped collector and silently drops other values.
 */
package com.vallelix.ui.activities.custompage

import kotlinx.coroutines.flow.FlowCollector

class LoadCustomPageFilterCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is PageAction.LoadCustomPage) {
            collector.emit(value)
        }
    }
}
