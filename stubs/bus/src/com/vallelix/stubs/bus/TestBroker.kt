// Stand-in start of the notification bus broker for the tests and the launcher: the served Moquette
// MQTT broker, in memory, on 127.0.0.1 at a free port.
package com.vallelix.stubs.bus

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties

object TestBroker {
    private var server: Server? = null
    private var url: String? = null

    /** Starts the broker (once) and returns its URL, e.g. tcp://127.0.0.1:40123, for Environment.emitterUrl. */
    @Synchronized
    fun start(): String = url ?: run {
        // Moquette reads back a port 0 binding later, on its own thread: pick a free port first
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        server = Server().apply {
            startServer(MemoryConfig(Properties().apply {
                setProperty("host", "127.0.0.1")
                setProperty("port", port.toString())
                setProperty("persistence_enabled", "false")
                setProperty("allow_anonymous", "true")
                setProperty("telemetry_enabled", "false")
            }))
        }
        "tcp://127.0.0.1:$port".also { url = it }
    }

    /** Stops the broker if it runs. */
    @Synchronized
    fun stop() {
        server?.stopServer()
        server = null
        url = null
    }
}
