/*
 * Checks that MixpanelAnalyticsImpl, driving a real MixpanelAPI under Robolectric, turns each
 * TrackingModel.MixPanel passed to init into opt-in or opt-out, identity, super properties and the
 * SharedStorageUtils tracking flag. A loopback HttpServer is created and started when the test
 * object is constructed. Every batch posted to its /track/ path is decoded from the base64 `data`
 * form field and put into a blocking queue. The flush test points Mixpanel at that server and
 * polls the queue until the expected event shows up. The server is stopped after each test.
 */
package com.vallelix.usecase.kvi

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.sun.net.httpserver.HttpServer
import com.vallelix.Environment
import com.vallelix.util.SharedStorageUtils
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Through MixpanelAnalyticsImpl and a real MixpanelAPI; flushes post to a loopback server. */
@RunWith(RobolectricTestRunner::class)
class MixpanelAnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = SharedStorageUtils(context)
    private val environment = Environment.fromSettings()
    private val analytics = MixpanelAnalyticsImpl(environment, MixpanelContext(TOKEN), context, storage)
    /**
     * A getter, so getInstance runs on every read; getInstance returns one instance per token, so
     * this reaches the instance created for TOKEN.
     */
    private val mixpanel get() = MixpanelAPI.getInstance(context, TOKEN, true)

    /** The event batches the flushes post (JSON; Mixpanel sends them base64-encoded in `data`). */
    private val sentBatches = LinkedBlockingQueue<String>()
    /**
     * Port 0 makes the system pick a free port, which the flush test reads back from
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/track/") { exchange ->
            val data = exchange.requestBody.readBytes().decodeToString().split('&').first { it.startsWith("data=") }
            // The field is URL-decoded first and then base64-decoded, so the queue holds the batch
            // as plain JSON text.
            sentBatches += Base64.getDecoder().decode(URLDecoder.decode(data.removePrefix("data="), "UTF-8")).decodeToString()
            // The declared length of 1 matches the single byte "1" written on the next line.
            exchange.sendResponseHeaders(200, 1)
            exchange.responseBody.use { it.write("1".toByteArray()) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun theTrackingModelOptsInOrOut() {
        // With both flags true the user is opted in, trackingId becomes the distinct id, and the
        // given properties sit beside the environment name among the super properties.
        analytics.init(TrackingModel.MixPanel(isTrackingEnabled = true, shouldTrack = true, trackingId = "user-1", properties = mapOf("Network" to "n1")))
        assertFalse(mixpanel.hasOptedOutTracking())
        assertEquals("user-1", mixpanel.distinctId)
        assertEquals("n1", mixpanel.superProperties.getString("Network"))
        assertEquals(environment.name, mixpanel.superProperties.getString(SuperProperties.ENVIRONMENT.property))
        assertTrue(storage.isMixpanelTrackingEnabled())

        // isTrackingEnabled false opts out even though shouldTrack is still true, and the stored
        // flag is cleared too.
        analytics.init(TrackingModel.MixPanel(isTrackingEnabled = false, shouldTrack = true, trackingId = "user-1", properties = null))
        assertTrue(mixpanel.hasOptedOutTracking())
        assertFalse(storage.isMixpanelTrackingEnabled())
    }

    @Test
    fun eventsAreLoggedAndFlushedOnlyWhileOptedIn() {
        // Set before any init, so every later flush goes to the loopback server.
        mixpanel.setServerURL("http://127.0.0.1:${server.address.port}")

        // shouldTrack false opts out even with tracking enabled (checked on the next line), so
        // OPEN_SEARCH is logged while opted out.
        analytics.init(TrackingModel.MixPanel(isTrackingEnabled = true, shouldTrack = false, trackingId = "user-1", properties = null))
        assertTrue(mixpanel.hasOptedOutTracking())
        analytics.logEvent(Event.SimpleEvent(Events.OPEN_SEARCH), localTracking = false)
        analytics.sendEvents()

        analytics.init(TrackingModel.MixPanel(isTrackingEnabled = true, shouldTrack = true, trackingId = "user-1", properties = null))
        analytics.logEvent(Event.SimpleEvent(Events.TASK_MANAGEMENT_TASK_CHECKED, mapOf(Properties.ORIGIN to Properties.ORIGIN_TASK_LIST)), localTracking = false)
        analytics.sendEvents()

        // Mixpanel also posts its own batches (e.g. "Integration"); wait for the one with the event.
        val sent = StringBuilder()
        // Batches are appended until one holds the checked event. A poll that waits 30 seconds
        // with nothing returns null, and the test then fails showing what was received.
        while (!sent.contains(""""event":"${Events.TASK_MANAGEMENT_TASK_CHECKED}"""")) {
            sent.append(sentBatches.poll(30, TimeUnit.SECONDS) ?: error("not flushed: $sent"))
        }
        assertTrue(sent.toString(), sent.contains(""""${Properties.ORIGIN}":"${Properties.ORIGIN_TASK_LIST}""""))
        // The event logged while opted out is absent from every batch received before the checked
        // one.
        assertFalse(sent.toString(), sent.contains(Events.OPEN_SEARCH))
    }

    private companion object {
        const val TOKEN = "test-token"
    }
}
