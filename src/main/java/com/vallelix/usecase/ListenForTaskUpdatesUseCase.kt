/*
 * Turns notification-bus messages for one account into a stream of task payloads of a chosen event
 * type. One ChannelConsumer per account is kept in a map, so init and observe share the same
 * instance. init subscribes that consumer for as long as its flow is collected and unsubscribes it
 * when collection ends.
 */
package com.vallelix.usecase

import android.util.Log
import com.google.gson.Gson
import com.vallelix.module.data.model.api.websocket.TaskPayload
import com.vallelix.service.NotificationBusCo
import com.vallelix.service.NotificationBusCo.ChannelConsumer
import com.vallelix.storage.IDBHandler
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retry

class ListenForTaskUpdatesUseCase(
    private val notificationBus: NotificationBusCo,
    private val gson: Gson,
    private val dbHandler: IDBHandler
) {

    /**
     * Keyed by account id, so repeated lookups for one account return the consumer that was stored
     * first.
     */
    private val consumerMap = ConcurrentHashMap<String, ChannelConsumer>()

    fun init(accountId: String): Flow<Unit> = callbackFlow {
        notificationBus.subscribe(getConsumerForAccountId(accountId))
        // The consumer is looked up again in the map, which returns the same instance that was
        // subscribed, so the bus can match it on unsubscribe.
        awaitClose { notificationBus.unsubscribe(getConsumerForAccountId(accountId)) }
    }

    /**
     * Emits task payloads for this account whose event equals [event]; others are
     * dropped.
     */
    fun observe(accountId: String, event: TaskPayload.Event): Flow<TaskPayload> {
        // Each message's json part is turned back into a string and parsed by Gson into a
        // TaskPayload before it is filtered by event.
        return notificationBus
            .observe(getConsumerForAccountId(accountId))
            .map { (_, json) -> gson.fromJson(json.toString(), TaskPayload::class.java) }
            .filter { it.event == event }
            .retry { error ->
                Log.w(TAG, "Retrying task updates for account $accountId", error)
                // Returning true retries after every error, including a payload Gson fails to
                // parse, with no limit, and the bus flow is collected again each time.
                true
            }
    }

    // Reuses the consumer already registered for the account
    private fun getConsumerForAccountId(accountId: String) =
        consumerMap.getOrPut(accountId) { ChannelConsumer("tasks:$accountId") }

    companion object {
        private val TAG = ListenForTaskUpdatesUseCase::class.java.simpleName
    }
}
