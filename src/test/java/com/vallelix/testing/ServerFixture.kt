package com.vallelix.testing

import com.vallelix.Environment
import com.vallelix.api.ApiClient
import com.vallelix.module.data.model.api.response.responseGson
import com.vallelix.storage.DBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.stubs.apiserver.ApiServer
import java.io.File
import java.util.Properties
import org.robolectric.RuntimeEnvironment

/**
 * The API stand-in on 127.0.0.1, seeded from [initialData] (JSON of the stand-in's InitialData),
 * with the app's real client and database pointed at it. Use under Robolectric; close() stops it.
 */
class ServerFixture(initialData: String? = null, emitterUrl: String? = null) : AutoCloseable {
    val server = ApiServer(initialData?.let { json -> File.createTempFile("server", ".json").apply { deleteOnExit(); writeText(json) } }, emitterUrl)
    val baseUrl = server.start()
    val environment = Environment.fromSettings(Properties().apply {
        setProperty("vallelix.apiBaseUrl", baseUrl)
        emitterUrl?.let { setProperty("vallelix.emitterUrl", it) }
    })
    val gson = responseGson()
    val api = ApiClient(environment, gson)
    val trigger = DBUpdateTrigger()
    val db = DBHandler(RuntimeEnvironment.getApplication(), gson, trigger)

    override fun close() = server.stop()
}
