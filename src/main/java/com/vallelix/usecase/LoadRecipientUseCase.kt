package com.vallelix.usecase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class LoadRecipientUseCase {

    /**
     * Follows a flow of pairs whose first element is the loaded recipient (the second is what it
     * was combined with, e.g. a database trigger) and emits only the recipient.
     */
    fun execute(recipientPairs: Flow<Pair<*, *>>): Flow<Any?> = flow {
        recipientPairs.collect(LoadRecipientCollector(collector = this))
    }
}
