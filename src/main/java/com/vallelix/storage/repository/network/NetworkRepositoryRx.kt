/*
 * RxJava form of the active network lookup: each Global database trigger reads the network stored
 * for the saved eid.
 */
package com.vallelix.storage.repository.network

import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.util.SharedStorageUtils
import io.reactivex.rxjava3.core.Observable

/** The active network (SharedStorageUtils.networkEid) as stored; nothing until it is stored. */
class NetworkRepositoryRx(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    private val sharedStorageUtils: SharedStorageUtils
) {
    /**
     * The lookup is wrapped in an Optional because RxJava streams cannot carry null. filterSome
     * then drops the empty cases, so subscribers receive only stored networks, and each change
     * only once.
     */
    fun observeActiveNetwork(): Observable<NetworkResponse> =
        dbUpdateTrigger.observe(DBUpdateTriggerIndex.Global)
            .map { sharedStorageUtils.networkEid?.let(dbHandler::getNetwork).toOptional() }
            .filterSome()
            .distinctUntilChanged()
}
