package com.vallelix.service

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.vallelix.Environment
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The notification bus: an MQTT client (Paho) of the broker at [Environment.emitterUrl], with one
 * topic per channel. It connects on the first [subscribe].
 */
class NotificationBusCo(environment: Environment) {

    /** A channel of the bus; its name is the MQTT topic, e.g. "tasks:<accountId>". */
    data class ChannelConsumer(val channel: String)

    /**
     * Each instance gets a fresh random client id. With MemoryPersistence, unacknowledged QoS 1
     * messages do not outlive the process.
     */
    private val client =
        MqttAsyncClient(environment.emitterUrl, MqttAsyncClient.generateClientId(), MemoryPersistence())

    /** How many subscribers each channel has; a topic is subscribed while its count is above zero. */
    private val subscriptions = ConcurrentHashMap<String, Int>()

    /** Every message that arrives, as (topic, payload text); observers filter their channel. */
    private val messages = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = BUFFER_SIZE)

    init {
        /**
         * Set before any connect, so no connectComplete or message is missed.
         */
        client.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // A clean session starts with no topics (also after a reconnect), so subscribe them all
                val topics = subscriptions.keys.toTypedArray()
                if (topics.isNotEmpty()) client.subscribe(topics, IntArray(topics.size) { QOS })
            }

            override fun connectionLost(cause: Throwable?) {
                Log.w(TAG, "Notification bus connection lost", cause)
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                // tryEmit never blocks Paho's callback thread. It fails only when a collector is
                // BUFFER_SIZE messages behind; with no collector at all, the message is dropped
                // without this warning.
                if (!messages.tryEmit(topic to String(message.payload, Charsets.UTF_8))) {
                    Log.w(TAG, "Dropped a message on $topic: observers are behind")
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
        })
    }

    /** Subscribes the consumer's channel, connecting first if needed; waits for the broker. */
    fun subscribe(consumer: ChannelConsumer) {
        // Keeps count changes and broker calls in one order, so a first subscribe and a last
        // unsubscribe of a channel cannot interleave.
        synchronized(this) {
            // merge returns the new count, which is 1 for the first subscriber.
            val count = subscriptions.merge(consumer.channel, 1) { a, b -> a + b }!!
            try {
                connectIfNeeded()
                // When not yet connected (a reconnect is under way), connectComplete subscribes
                // this channel, since it is already counted.
                if (count == 1 && client.isConnected) {
                    // A timeout after 10 s throws MqttException, which undoes the count below.
                    client.subscribe(consumer.channel, QOS).waitForCompletion(TIMEOUT_MS)
                }
            } catch (e: MqttException) {
                // Returning null removes the key, so a channel at zero drops out of subscriptions.
                subscriptions.computeIfPresent(consumer.channel) { _, n -> (n - 1).takeIf { it > 0 } }
                throw e
            }
        }
    }

    /** Drops one subscription of the consumer's channel; the last one unsubscribes the topic. */
    fun unsubscribe(consumer: ChannelConsumer) {
        synchronized(this) {
            val left = subscriptions.computeIfPresent(consumer.channel) { _, n -> (n - 1).takeIf { it > 0 } }
            // A non-null left means others remain. While disconnected, removing the key is enough,
            // as connectComplete skips it.
            if (left != null || !client.isConnected) return
            try {
                client.unsubscribe(consumer.channel).waitForCompletion(TIMEOUT_MS)
            } catch (e: MqttException) {
                Log.w(TAG, "Could not unsubscribe ${consumer.channel}", e)
            }
        }
    }

    /**
     * The messages that arrive on the consumer's channel while it is subscribed, as (channel, JSON);
     * a payload that is not JSON ends the flow with an error.
     */
    fun observe(consumer: ChannelConsumer): Flow<Pair<String, JsonElement>> = messages
        .filter { (topic, _) -> topic == consumer.channel }
        .map { (topic, text) -> topic to JsonParser.parseString(text) }

    private fun connectIfNeeded() {
        if (client.isConnected) return
        val options = MqttConnectOptions().apply {
            // With a clean session, the broker keeps no subscriptions, hence the resubscribe in
            // connectComplete.
            isCleanSession = true
            isAutomaticReconnect = true
        }
        try {
            client.connect(options).waitForCompletion(TIMEOUT_MS)
        } catch (e: MqttException) {
            // An automatic reconnect is under way; connectComplete subscribes the topics
            if (e.reasonCode != MqttException.REASON_CODE_CONNECT_IN_PROGRESS.toInt()) throw e
        }
    }

    companion object {
        private val TAG = NotificationBusCo::class.java.simpleName
        /**
         * QoS 1 is at least once, so a message may arrive twice.
         */
        private const val QOS = 1
        private const val TIMEOUT_MS = 10_000L
        private const val BUFFER_SIZE = 64
    }
}
