// Stand-in for the app's API server (not available here): in-memory, only the endpoints the app calls.
package com.vallelix.stubs.apiserver

import com.google.gson.Gson
import com.vallelix.module.data.model.api.websocket.TaskPayload
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Publishes task events as TaskPayload JSON on "tasks:<accountId>" to the MQTT broker at emitterUrl
 * (nothing when it is null). A broker that can't be reached loses the event, as a real bus would;
 * the API call itself still succeeds.
 */
internal class TaskEvents(private val emitterUrl: String?, private val gson: Gson) {
    private var client: MqttClient? = null

    fun publish(payload: TaskPayload, accountIds: Set<String>) {
        val url = emitterUrl ?: return
        try {
            val connected = client?.takeIf { it.isConnected } ?: run {
                close()
                MqttClient(url, MqttClient.generateClientId(), MemoryPersistence()).also {
                    it.connect(MqttConnectOptions().apply { isCleanSession = true })
                    client = it
                }
            }
            val json = gson.toJson(payload).toByteArray(Charsets.UTF_8)
            accountIds.forEach { connected.publish("tasks:$it", json, 1, false) }
        } catch (e: MqttException) {
            System.err.println("ApiServer: task event ${payload.event} ${payload.taskEid} not published: $e")
        }
    }

    fun close() {
        client?.let { runCatching { if (it.isConnected) it.disconnect() }; runCatching { it.close() } }
        client = null
    }
}
