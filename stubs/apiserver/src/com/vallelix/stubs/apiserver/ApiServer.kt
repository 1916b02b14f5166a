// Stand-in for the app's API server (not available here): in-memory, only the endpoints the app calls.
package com.vallelix.stubs.apiserver

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vallelix.module.data.model.api.request.EditedMessageRequest
import com.vallelix.module.data.model.api.request.NewMessageRequest
import com.vallelix.module.data.model.api.request.PinRequest
import com.vallelix.module.data.model.api.request.UpdateChatIconRequest
import com.vallelix.module.data.model.api.request.UpdateChatTitleRequest
import com.vallelix.module.data.model.api.request.UpdateTaskRequest
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.api.response.UserSettingsResponse
import com.vallelix.module.data.model.api.response.responseGson
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DateTimeException
import java.util.concurrent.ConcurrentHashMap

/**
 * The API server on 127.0.0.1 (a free port), serving the paths of the app's Retrofit services
 * (com.vallelix.api.webservice) from memory, seeded from [initialDataFile] (JSON of [InitialData]).
 * Task events go to the MQTT broker at [emitterUrl] when it is given.
 */
class ApiServer(initialDataFile: File? = null, emitterUrl: String? = null) {
    private val gson = responseGson()
    private val events = TaskEvents(emitterUrl, gson)
    private val state = ApiState(gson, events)
    private var server: HttpServer? = null

    /**
     * The failure switch: a request is refused with the status mapped to the first key that is
     * found (as a regex) in "METHOD /path", e.g. refused["POST /networks/.+/tasks/t1/complete"] = 500.
     * Status 204 answers with an empty body. Remove the key (or clear) to let such requests through again.
     */
    val refused: MutableMap<String, Int> = ConcurrentHashMap()

    init {
        initialDataFile?.let { state.load(gson.fromJson(it.readText(), InitialData::class.java)) }
    }

    /** Starts serving; answers the base URL, "http://127.0.0.1:<port>/". */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        http.createContext("/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/".also { synchronized(state) { state.baseUrl = it } }
    }

    fun stop() {
        server?.stop(0)
        server = null
        synchronized(state) { events.close() }
    }

    // Read access to the state: snapshots taken under the server's lock.
    val networks: Map<String, NetworkResponse> get() = read { it.networks.toMap() }
    val users: Map<String, UserResponse> get() = read { it.users.toMap() }
    val activeUserEid: String? get() = read { it.activeUserEid }
    /** The groups as the active user sees them (endUserMetadata filled in). */
    val groups: Map<String, GroupResponse> get() = read { s -> s.groups.keys.associateWith { s.groupView(it) } }
    val groupMembers: Map<String, Set<String>> get() = read { s -> s.members.mapValues { it.value.toSet() } }
    val messages: Map<String, MessageResponse> get() = read { it.messages.toMap() }
    val chats: Map<String, Chat> get() = read { s -> s.chats.mapValues { it.value.copy() } }
    val files: Map<String, StoredFile> get() = read { it.files.toMap() }
    val settings: Map<String, UserSettingsResponse> get() = read { it.settings.toMap() }
    /** Poll votes: message eid -> user eid -> option eid. */
    val votes: Map<String, Map<String, String>> get() = read { s -> s.votes.mapValues { it.value.toMap() } }
    val reportedMessages: Set<String> get() = read { it.reportedMessages.toSet() }
    val reportedUsers: Set<String> get() = read { it.reportedUsers.toSet() }

    private fun <T> read(block: (ApiState) -> T): T = synchronized(state) { block(state) }

    private val routes: List<Route> = listOf(
        Route("PUT", "networks/{n}/chats/{chat}/title") { updateChatTitle(it["chat"], it.body(UpdateChatTitleRequest::class.java)) },
        Route("PUT", "networks/{n}/chats/{chat}/icon") { updateChatIcon(it["chat"], it.body(UpdateChatIconRequest::class.java)) },
        Route("POST", "networks/{n}/files/{file}/clone") { cloneFile(it["file"]) },
        Route("POST", "networks/{n}/files") { upload(it.query["name"], parseMultipart(it.contentType, it.body)) },
        // Not a service method: the url of an uploaded file's attachment
        Route("GET", "files/{file}") { file(it["file"]) },
        Route("POST", "networks/{n}/groups/{g}/notifications") { setNotifications(it["g"], true) },
        Route("DELETE", "networks/{n}/groups/{g}/notifications") { setNotifications(it["g"], false) },
        Route("POST", "networks/{n}/groups/{g}/members") { join(it["g"]) },
        Route("DELETE", "networks/{n}/groups/{g}/members") { leave(it["g"]) },
        Route("GET", "networks/{n}/groups/search") {
            searchGroups(it.required("query"), it.query["type"], it.query["scope"], it.int("limit", 20), it.int("offset", 0))
        },
        Route("GET", "networks/{n}/groups/{g}") { groupContainer(it["g"]) },
        Route("GET", "networks/{n}/groups") {
            getGroups(it.query["collection"], it.query["parent"], it.query["scope"], it.int("limit", 20), it.int("offset", 0))
        },
        Route("GET", "networks/{n}/settings") { userSettings(it["n"]) },
        Route("GET", "networks/{n}/page") { customPage(it["n"]) },
        Route("GET", "embeds") { urlMetadata(it.required("url")) },
        Route("POST", "networks/{n}/news/{m}/read") { markRead(it["m"]) },
        Route("POST", "networks/{n}/messages/{m}/read") { markRead(it["m"]) },
        Route("POST", "networks/{n}/messages") { createMessage(it.body(NewMessageRequest::class.java)) },
        Route("PUT", "networks/{n}/messages/{m}") { updateMessage(it["m"], it.body(EditedMessageRequest::class.java)) },
        Route("GET", "networks/{n}/messages/{m}") { message(it["m"]) },
        Route("GET", "networks/{n}/messages/{m}/comments") { comments(it["m"], it.int("offset", 0), it.int("limit", 10)) },
        Route("POST", "networks/{n}/messages/{m}/like") { like(it["m"], true) },
        Route("DELETE", "networks/{n}/messages/{m}/like") { like(it["m"], false) },
        Route("POST", "networks/{n}/messages/{m}/commentable") { setCommentable(it["m"], true) },
        Route("DELETE", "networks/{n}/messages/{m}/commentable") { setCommentable(it["m"], false) },
        Route("POST", "networks/{n}/(?:news|messages)/{m}/lock") { setLocked(it["m"], true) },
        Route("DELETE", "networks/{n}/(?:news|messages)/{m}/lock") { setLocked(it["m"], false) },
        Route("POST", "networks/{n}/messages/{m}/subscription") { setSubscribed(it["m"], true) },
        Route("DELETE", "networks/{n}/messages/{m}/subscription") { setSubscribed(it["m"], false) },
        Route("POST", "networks/{n}/messages/{m}/report") { reportMessage(it["m"]) },
        Route("GET", "networks/{n}/messages/{m}/translation") { translation(it["m"], it.query["parent"]) },
        Route("GET", "networks/{n}/users/{u}") { user(it["u"]) },
        Route("GET", "networks/{n}/me") { activeUser() },
        Route("GET", "networks/{n}") { network(it["n"]) },
        Route("POST", "networks/{n}/users/{u}/report") { reportUser(it["u"]) },
        Route("DELETE", "networks/{n}/news/{m}") { deleteMessage(it["m"]) },
        // TaskService.deleteTask: deleting a task (or message) publishes the task's DELETED event
        Route("DELETE", "networks/{n}/messages/{m}") { deleteMessage(it["m"]) },
        Route("POST", "messages/{m}/polls/{poll}/options/{option}/vote") { vote(it["m"], it["option"]) },
        Route("GET", "messages/{m}/polls/{poll}") { poll(it["m"]) },
        Route("GET", "networks/{n}/suggestions") { suggestions(it.required("query"), it.query["types"]) },
        Route("GET", "networks/{n}/tasks") { tasks(it.required("collection")) },
        Route("POST", "networks/{n}/tasks/{t}/complete") { setCompleted(it["t"], true) },
        Route("POST", "networks/{n}/tasks/{t}/ongoing") { setCompleted(it["t"], false) },
        Route("PUT", "networks/{n}/tasks/{t}") { updateTask(it["t"], it.body(UpdateTaskRequest::class.java)) },
        Route("GET", "networks/{n}/pins") { pinned(it.query["group"]) },
        Route("POST", "networks/{n}/pins") { pin(it.body(PinRequest::class.java)) },
        Route("DELETE", "networks/{n}/pins") { unpin(it.body(PinRequest::class.java)) },
        Route("GET", "timeline") {
            timeline(it.query["group"], it.query["user"], it.query["olderThan"], it.query["newerThan"], it.int("limit", 10))
        },
    )

    private fun respond(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/")
        val body = exchange.requestBody.readBytes()
        val reply = try {
            refused.entries.firstOrNull { Regex(it.key).containsMatchIn("$method /$path") }?.let {
                throw ApiException(it.value, message = "refused by the failure switch (${it.key})")
            }
            val (route, params) = routes.firstNotNullOfOrNull { route -> route.match(method, path)?.let { route to it } }
                ?: throw ApiException(404, "NOT_FOUND", "no endpoint $method /$path")
            val call = Call(params, query(exchange.requestURI.rawQuery), exchange.requestHeaders.getFirst("Content-Type"), body, gson)
            synchronized(state) {
                when (val result = route.handle(state, call)) {
                    null, Unit -> Reply(200, null)
                    is StoredFile -> Reply(200, result.bytes, result.mimeType ?: "application/octet-stream")
                    else -> Reply(200, gson.toJson(result).toByteArray())
                }
            }
        } catch (e: Exception) {
            val error = when (e) {
                is ApiException -> e
                is JsonParseException, is IllegalArgumentException, is DateTimeException -> ApiException(400, message = e.toString())
                else -> ApiException(500, message = e.toString()).also { e.printStackTrace() }
            }
            val answer = gson.toJson(mapOf("code" to error.code, "message" to error.message)).toByteArray()
            Reply(error.status, answer.takeIf { error.status != 204 })
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, reply.bytes?.size?.toLong() ?: -1)
        reply.bytes?.let { exchange.responseBody.write(it) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private class Reply(val status: Int, val bytes: ByteArray?, val contentType: String = "application/json; charset=utf-8")

    /** A path template such as "networks/{n}/groups/{g}"; each {name} matches one path segment. */
    private class Route(val method: String, template: String, val handle: ApiState.(Call) -> Any?) {
        private val names = Regex("\\{(\\w+)}").findAll(template).map { it.groupValues[1] }.toList()
        private val regex = Regex(template.replace(Regex("\\{\\w+}"), "([^/]+)"))

        fun match(method: String, path: String): Map<String, String>? =
            if (method != this.method) null else regex.matchEntire(path)?.let { names.zip(it.groupValues.drop(1)).toMap() }
    }

    private class Call(
        val params: Map<String, String>, val query: Map<String, String>, val contentType: String?, val body: ByteArray, val gson: Gson
    ) {
        operator fun get(param: String) = params.getValue(param)
        fun required(name: String) = query[name] ?: throw ApiException(400, message = "no query parameter $name")
        fun int(name: String, default: Int) = query[name]?.toInt() ?: default
        fun <T> body(type: Class<T>): T = gson.fromJson(body.toString(Charsets.UTF_8), type) ?: throw ApiException(400, message = "no body")
    }
}

/** One part of a multipart/form-data body. */
internal class Part(val name: String?, val fileName: String?, val contentType: String?, val bytes: ByteArray)

/** Splits a multipart/form-data body into its parts (bytes kept as sent). */
internal fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
        ?: throw ApiException(400, message = "not multipart: $contentType")
    return body.toString(Charsets.ISO_8859_1).split("--$boundary").drop(1).filterNot { it.startsWith("--") }.map { chunk ->
        val headers = chunk.removePrefix("\r\n").substringBefore("\r\n\r\n")
        val content = chunk.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n")
        fun attribute(key: String) = Regex("\\b$key=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
        val type = Regex("(?i)content-type:\\s*([^\r\n]+)").find(headers)?.groupValues?.get(1)?.trim()
        Part(attribute("name"), attribute("filename"), type, content.toByteArray(Charsets.ISO_8859_1))
    }
}
