/*
 * Forwards only the first element of each emitted Pair to the wrapped collector.
 */
package com.vallelix.usecase

import kotlinx.coroutines.flow.FlowCollector

class LoadRecipientCollector(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit((value as Pair<*, *>).first)
    }
}
