/*
 * Maps each Global database trigger to the network stored under the saved active network eid, as a
 * coroutine Flow.
 */
package com.vallelix.storage.repository.network

import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.util.SharedStorageUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapNotNull

/** The active network (SharedStorageUtils.networkEid) as stored; nothing until it is stored. */
class NetworkRepositoryCo(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    private val sharedStorageUtils: SharedStorageUtils
) {
    /**
     * A trigger with no saved eid, or with no network stored for that eid, is skipped rather than
     * emitted. An equal network is not emitted twice in a row.
     */
    fun observeActiveNetwork(): Flow<NetworkResponse> =
        dbUpdateTrigger.observeCo(DBUpdateTriggerIndex.Global)
            .mapNotNull { sharedStorageUtils.networkEid?.let(dbHandler::getNetwork) }
            .distinctUntilChanged()
}
