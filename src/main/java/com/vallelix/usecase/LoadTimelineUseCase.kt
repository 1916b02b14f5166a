/*
 * Fetches one page of up to ten timeline messages for a user, group or network and writes them to
 * the local database. Optional date bounds are formatted as ISO 8601 strings for the request. When
 * neither bound is given the page is the first one and goes through saveMessages, while later
 * pages go through addMessages.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.VallelixServiceCo
import com.vallelix.storage.IDBHandler
import com.vallelix.util.DateUtil
import java.util.Date

class LoadTimelineUseCase(
    private val vallelixService: VallelixServiceCo,
    private val dbHandler: IDBHandler,
    private val dateUtil: DateUtil
) {
    suspend fun execute(
        networkEid: String?,
        userEid: String?,
        groupEid: String?,
        olderThan: Date? = null,
        newerThan: Date? = null
    ) {
        val olderThanAsString = dateUtil.formatAsIso8601US(olderThan)
        val newerThanAsString = dateUtil.formatAsIso8601US(newerThan)

        val timeline = vallelixService.getTimeline(
            networkEid = networkEid,
            olderThan = olderThanAsString,
            newerThan = newerThanAsString,
            groupEid = groupEid,
            userEid = userEid,
            limit = 10
        )

        // The timeline response can be missing; fall back to an empty list
        val messages = timeline?.messages ?: emptyList()

        // The recipient key prefers userEid, then groupEid, then networkEid, and it is null when
        // all three are null.
        val recipientId = userEid ?: groupEid ?: networkEid

        // Remove/replace current messages if we load first page
        val isFirstPage = olderThan == null && newerThan == null
        if (isFirstPage) {
            dbHandler.saveMessages(messages = messages, recipientId = recipientId)
        } else {
            dbHandler.addMessages(messages = messages, recipientId = recipientId)
        }
    }
}
