package com.vallelix.testing

import com.vallelix.Environment
import com.vallelix.dagger.AppGraph
import com.vallelix.stubs.apiserver.ApiServer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import org.robolectric.RuntimeEnvironment

/**
 * The API stand-in on 127.0.0.1, seeded from [initialData] (JSON of the stand-in's InitialData),
 * with the app's own object graph pointed at it, its I/O run in place. Use under Robolectric;
 * close() stops it.
 */
class ServerFixture(initialData: String? = null, emitterUrl: String? = null) : AutoCloseable {
    /**
     * The seed JSON goes to a temp file removed at JVM exit; without initialData the server gets
     * null.
     */
    val server = ApiServer(initialData?.let { json -> File.createTempFile("server", ".json").apply { deleteOnExit(); writeText(json) } }, emitterUrl)
    val baseUrl = server.start()
    val environment = Environment.fromSettings(Properties().apply {
        setProperty("vallelix.apiBaseUrl", baseUrl)
        emitterUrl?.let { setProperty("vallelix.emitterUrl", it) }
    })
    /**
     * Trampoline and Unconfined run Rx and coroutine work on the calling thread, so calls return
     * with their effects done.
     */
    val graph = AppGraph(RuntimeEnvironment.getApplication(), environment, Schedulers.trampoline(), Dispatchers.Unconfined)
    val gson = graph.gson
    val api = graph.apiClient
    val trigger = graph.dbUpdateTrigger
    val db = graph.dbHandler

    override fun close() = server.stop()
}
