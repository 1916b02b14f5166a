/*
 * Tests ListenForTaskUpdatesUseCase against an in-process MQTT broker, with a Paho client
 * publishing JSON task payloads on "tasks:a1". observe(event) forwards only payloads of its event
 * type. It gets them only while an init collection holds the broker subscription; cancelling init
 * unsubscribes, and relaunching it subscribes again. Each launch uses Dispatchers.Unconfined, so
 * the subscription exists by the time the launch returns. A channel records the delivered task
 * eids in order.
 */
package com.vallelix.usecase

import com.vallelix.Environment
import com.vallelix.module.data.model.api.response.responseGson
import com.vallelix.module.data.model.api.websocket.TaskPayload
import com.vallelix.module.data.model.api.websocket.TaskPayload.Event.COMPLETED
import com.vallelix.module.data.model.api.websocket.TaskPayload.Event.CREATED
import com.vallelix.module.data.model.api.websocket.TaskPayload.Event.DELETED
import com.vallelix.module.data.model.api.websocket.TaskPayload.Event.ONGOING
import com.vallelix.service.NotificationBusCo
import com.vallelix.storage.DBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.stubs.bus.TestBroker
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Task updates from the notification bus for one event type, while init keeps the subscription. */
@RunWith(RobolectricTestRunner::class)
class ListenForTaskUpdatesUseCaseTest {
    /**
     * The same Gson encodes the published payloads and is handed to the use case to decode them.
     */
    private val gson = responseGson()
    private lateinit var useCase: ListenForTaskUpdatesUseCase
    private lateinit var publisher: MqttClient

    @Before
    fun setUp() {
        // The broker URL is used both by the bus's environment and by the publisher.
        val url = TestBroker.start()
        // The emitter URL setting points the notification bus at the test broker.
        val bus = NotificationBusCo(Environment.fromSettings(Properties().apply { setProperty("vallelix.emitterUrl", url) }))
        val db = DBHandler(RuntimeEnvironment.getApplication(), gson, DBUpdateTrigger())
        useCase = ListenForTaskUpdatesUseCase(bus, gson, db)
        // The publisher is connected before any test publishes; MemoryPersistence keeps its
        // in-flight state in memory only.
        publisher = MqttClient(url, MqttClient.generateClientId(), MemoryPersistence()).apply { connect() }
    }

    @After
    fun tearDown() {
        // Guarded because setUp can fail before the publisher is assigned.
        if (::publisher.isInitialized) publisher.apply { disconnect(); close() }
        TestBroker.stop()
    }

    // QoS 1: returns once the broker has the message
    private fun publish(text: String) = publisher.publish("tasks:a1", text.toByteArray(), 1, false)

    /**
     * Encodes a TaskPayload into the same JSON shape the use case parses.
     */
    private fun publish(event: TaskPayload.Event, taskEid: String) = publish(gson.toJson(TaskPayload(event, taskEid)))

    @Test
    fun observeGetsOnlyItsEventWhileInitIsCollected() = runBlocking {
        // A missing message makes receive fail after ten seconds instead of hanging the test.
        withTimeout(10_000) {
            // Unconfined: each launch has subscribed (observer to the bus, init to the broker) when it returns
            val completed = Channel<String>(Channel.UNLIMITED)
            // The observer lives for the whole test and only ever forwards COMPLETED payloads.
            val observer = launch(Dispatchers.Unconfined) {
                useCase.observe("a1", event = COMPLETED).collect { completed.send(it.taskEid) }
            }
            // Published before init subscribes to the broker, so it never reaches the observer.
            publish(COMPLETED, "before-init")

            // A var because init is relaunched after it has been cancelled.
            var init = launch(Dispatchers.Unconfined) { useCase.init("a1").collect() }
            publish(CREATED, "c1")
            publish(COMPLETED, "t1")
            publish("not json") // the use case logs it and resubscribes
            publish(ONGOING, "o1")
            publish(DELETED, "d1")
            publish(COMPLETED, "t2")
            // Only t1 and t2 arrive: the other event types are filtered out, and the invalid JSON
            // does not end the stream.
            assertEquals(listOf("t1", "t2"), listOf(completed.receive(), completed.receive()))

            init.cancelAndJoin() // unsubscribes
            // With no init running there is no subscription, so this message is lost.
            publish(COMPLETED, "after-init")
            init = launch(Dispatchers.Unconfined) { useCase.init("a1").collect() }
            publish(COMPLETED, "t3")
            assertEquals("t3", completed.receive())
            // Nothing else is queued, so neither before-init nor after-init was delivered late.
            assertNull(completed.tryReceive().getOrNull())

            init.cancelAndJoin()
            observer.cancelAndJoin()
        }
    }
}
