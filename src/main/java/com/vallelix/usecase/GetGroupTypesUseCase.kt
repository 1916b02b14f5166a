package com.vallelix.usecase

import com.vallelix.storage.IDBHandler

/**
 * Reads the stored network only; nothing is fetched, so a network not yet stored gives null.
 */
class GetGroupTypesUseCase(private val dbHandler: IDBHandler) {

    /**
     * The stored network's own name for an organisational group type (e.g. "department"); null
     * when the network is not stored or names no such type.
     */
    fun getGroupTypeName(networkId: String, groupType: String): String? =
        dbHandler.getNetwork(networkId)?.groupTypeNames?.get(groupType)
}
