// Stand-in for the app's API server (not available here): in-memory, only the endpoints the app calls.
package com.vallelix.stubs.apiserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.vallelix.module.data.model.api.request.EditedMessageRequest
import com.vallelix.module.data.model.api.request.MessageAttachmentRequest
import com.vallelix.module.data.model.api.request.MessageRecipientRequest
import com.vallelix.module.data.model.api.request.NewMessageRequest
import com.vallelix.module.data.model.api.request.PinRequest
import com.vallelix.module.data.model.api.request.UpdateChatIconRequest
import com.vallelix.module.data.model.api.request.UpdateChatTitleRequest
import com.vallelix.module.data.model.api.request.UpdateTaskRequest
import com.vallelix.module.data.model.api.response.CommentsResponse
import com.vallelix.module.data.model.api.response.CustomPageResponse
import com.vallelix.module.data.model.api.response.FeedbackResponse
import com.vallelix.module.data.model.api.response.FileResponse
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.GroupsCollectionResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.PinnedMessagesResponse
import com.vallelix.module.data.model.api.response.SuggestionsResponse
import com.vallelix.module.data.model.api.response.SuggestionsResponse.Suggestion
import com.vallelix.module.data.model.api.response.SuggestionsResponse.Suggestion.SuggestionType
import com.vallelix.module.data.model.api.response.TimelineResponse
import com.vallelix.module.data.model.api.response.TranslationResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.api.response.UserSettingsResponse
import com.vallelix.module.data.model.api.websocket.TaskPayload
import java.net.URI
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date

/** The optional JSON file of initial data; any part may be left out. */
data class InitialData(
    val networks: List<NetworkResponse> = emptyList(),
    val users: List<UserResponse> = emptyList(),
    /** GroupResponse objects, each optionally with "members": [user eids] and "parent": a group eid. */
    val groups: List<JsonObject> = emptyList(),
    val messages: List<MessageResponse> = emptyList(),
    val activeUserEid: String? = null,
    /** UserSettingsResponse per network eid. */
    val settings: Map<String, UserSettingsResponse> = emptyMap(),
    /** The custom page of each network, by network eid. */
    val pages: Map<String, CustomPageResponse> = emptyMap(),
)

/** A chat's title and icon (the eid of an uploaded file). */
data class Chat(val eid: String, var title: String? = null, var iconFileUuid: String? = null)

/** An uploaded (or cloned) file; url is set only for copies of attachments that came with the data. */
data class StoredFile(
    val eid: String, val name: String?, val type: String?, val mimeType: String?, val bytes: ByteArray, val url: String? = null
)

/** An error answer: the status and, when it names an ApiError code, {"code": code}. */
class ApiException(val status: Int, val code: String? = null, message: String? = code) : RuntimeException(message)

private val BASIC_TYPES = setOf("public", "restricted", "private", "secret")

/** The server's data and what each endpoint does to it. Callers hold its monitor. */
internal class ApiState(private val gson: Gson, private val events: TaskEvents) {
    var baseUrl = ""
    val networks = LinkedHashMap<String, NetworkResponse>()
    val users = LinkedHashMap<String, UserResponse>()
    var activeUserEid: String? = null
    val groups = LinkedHashMap<String, GroupResponse>()
    val members = HashMap<String, MutableSet<String>>()
    val parents = HashMap<String, String>()
    val notifying = HashSet<String>() // groups whose notifications are on for the active user
    val messages = LinkedHashMap<String, MessageResponse>()
    val chats = LinkedHashMap<String, Chat>()
    val files = LinkedHashMap<String, StoredFile>()
    val settings = HashMap<String, UserSettingsResponse>()
    val pages = HashMap<String, CustomPageResponse>()
    val votes = HashMap<String, MutableMap<String, String>>() // message eid -> user eid -> option eid
    val likes = HashMap<String, MutableSet<String>>() // message eid -> user eids
    val reportedMessages = LinkedHashSet<String>()
    val reportedUsers = LinkedHashSet<String>()
    private val locked = HashSet<String>()
    private val uncommentable = HashSet<String>()
    private val conversations = HashMap<String, String>() // other user's eid -> conversation eid
    private var lastId = 0

    private fun newEid(prefix: String) = "$prefix-${++lastId}"

    fun load(data: InitialData) {
        data.networks.forEach { networks[it.eid] = it }
        data.users.forEach { users[it.eid] = it }
        activeUserEid = data.activeUserEid
        data.groups.forEach { json ->
            val group = gson.fromJson(json, GroupResponse::class.java)
            groups[group.eid] = group.copy(endUserMetadata = null)
            members[group.eid] = json.getAsJsonArray("members")?.map { it.asString }.orEmpty().toMutableSet()
            if (group.endUserMetadata?.role != null) activeUserEid?.let { members.getValue(group.eid) += it }
            if (group.endUserMetadata?.enabled == true) notifying += group.eid
            json.get("parent")?.asString?.let { parents[group.eid] = it }
        }
        data.messages.forEach { messages[it.eid] = it }
        settings.putAll(data.settings)
        pages.putAll(data.pages)
    }

    fun activeUser() = activeUserEid?.let(users::get) ?: throw ApiException(403, "FORBIDDEN", "no active user")
    private fun group(eid: String) = groups[eid] ?: throw ApiException(404, "NOT_FOUND", "no group $eid")
    fun message(eid: String) = messages[eid] ?: throw ApiException(404, "NOT_FOUND", "no message $eid")
    private fun isMember(groupEid: String) = activeUserEid in members[groupEid].orEmpty()

    // Groups

    /** The group as the active user sees it. */
    fun groupView(eid: String): GroupResponse = group(eid).copy(
        endUserMetadata = GroupResponse.EndUserMetadata(if (isMember(eid)) "member" else null, eid in notifying)
    )

    /** Serves both getGroup calls: the GroupResponse fields, plus "group" for GroupContainer. */
    fun groupContainer(eid: String): JsonObject = gson.toJsonTree(groupView(eid)).asJsonObject.apply {
        add("group", gson.toJsonTree(groupView(eid)))
    }

    fun join(eid: String): FeedbackResponse {
        val group = group(eid)
        if (isMember(eid)) throw ApiException(409, "ALREADY_MEMBER")
        members.getOrPut(eid) { mutableSetOf() } += activeUser().eid
        return FeedbackResponse("Joined ${group.name}")
    }

    fun leave(eid: String) {
        group(eid)
        if (!isMember(eid)) throw ApiException(409, "NOT_MEMBER")
        members.getValue(eid) -= activeUser().eid
    }

    fun setNotifications(eid: String, enabled: Boolean) {
        group(eid)
        if (enabled) notifying += eid else notifying -= eid
    }

    fun getGroups(collection: String?, parent: String?, scope: String?, limit: Int, offset: Int) =
        groupPage(collectionTypes(collection.orEmpty().uppercase()), scope, limit, offset) { parent == null || parents[it.eid] == parent }

    fun searchGroups(query: String, types: String?, scope: String?, limit: Int, offset: Int): GroupsCollectionResponse {
        val wanted = types?.split(',')?.flatMap { if (it == "basic") BASIC_TYPES else setOf(it) }?.toSet()
        return groupPage(wanted, scope, limit, offset) { it.name.contains(query, ignoreCase = true) }
    }

    private fun collectionTypes(collection: String): Set<String>? = when {
        "BASIC" in collection || "NON_ENTERPRISE" in collection -> BASIC_TYPES
        "LOCAL_DEPARTMENTS" in collection -> setOf("local_department")
        collection == "MY_BUSINESS_UNITS" -> setOf("business_unit") // the units alone: a unit's departments are listed under it
        "BUSINESS_UNITS" in collection -> setOf("business_unit", "local_department")
        "DEPARTMENTS" in collection -> setOf("department")
        else -> null
    }

    private fun groupPage(types: Set<String>?, scope: String?, limit: Int, offset: Int, filter: (GroupResponse) -> Boolean) =
        GroupsCollectionResponse(GroupsCollectionResponse.Embedded(groups.values
            .filter { (types == null || it.type in types) && (scope != "my_groups" || isMember(it.eid)) && filter(it) }
            .drop(offset).take(limit).map { groupView(it.eid) }))

    fun userSettings(networkEid: String) = settings[networkEid] ?: UserSettingsResponse(emptyMap())

    fun customPage(networkEid: String) = pages[networkEid] ?: throw ApiException(404, "NOT_FOUND", "no page for network $networkEid")

    // Messages

    fun createMessage(request: NewMessageRequest): MessageResponse {
        val parent = request.parentEid?.let { message(it.eid) }
        val recipients = listOfNotNull(request.recipient?.let(::recipient))
        val isTask = request.type == "task"
        val message = MessageResponse(
            eid = newEid("m"),
            type = request.type,
            title = request.title,
            body = request.body,
            embeds = request.embed,
            mentions = request.mentions,
            attachments = attachments(request.attachments + request.images + request.videos + request.files, emptyList()),
            permissions = if (isTask) "delete,edit,change_task_status" else "delete,edit",
            parentEid = parent?.eid,
            created = Date(),
            dueDate = request.dueDate?.let(::parseDate),
            taskType = if (!isTask) null else request.taskType ?: if (request.recipient?.type == "group") "shared" else "individual",
            numAssignees = if (!isTask) 0 else recipients.sumOf { if (it.type == "group") members[it.eid].orEmpty().size else 1 },
            embedded = MessageResponse.Embedded(author = activeUser(), recipients = recipients),
            data = if (request.type != "private") null else MessageResponse.Data(MessageResponse.Data.Conversation(
                conversations.getOrPut(request.recipient?.eid.orEmpty()) { newEid("c") }
            )),
        )
        messages[message.eid] = message
        if (isTask) publish(TaskPayload.Event.CREATED, message)
        return message
    }

    private fun recipient(request: MessageRecipientRequest): MessageResponse.Recipient = when (request.type) {
        "group" -> group(request.eid).let { MessageResponse.Recipient(it.eid, "group", it.name, it.emblemThumbnailUrl) }
        else -> (users[request.eid] ?: throw ApiException(404, "NOT_FOUND", "no user ${request.eid}"))
            .let { MessageResponse.Recipient(it.eid, "user", it.fullName, it.avatarUrl) }
    }

    /** The attachments named by eid: kept from the message itself, or made from a stored file. */
    private fun attachments(refs: List<MessageAttachmentRequest>, current: List<MessageResponse.Attachment>) =
        refs.map { it.eid }.distinct().map { eid ->
            current.firstOrNull { it.eid == eid } ?: file(eid).let { file ->
                val type = file.type?.takeIf { it in setOf("image", "video", "file") } ?: when {
                    file.mimeType.orEmpty().startsWith("image/") -> "image"
                    file.mimeType.orEmpty().startsWith("video/") -> "video"
                    else -> "file"
                }
                MessageResponse.Attachment(eid, type, file.name, file.url ?: "${baseUrl}files/$eid")
            }
        }

    fun updateMessage(eid: String, request: EditedMessageRequest) {
        val message = message(eid)
        message.attachments = attachments(
            request.attachments + request.images + request.videos + request.files, message.attachments.orEmpty()
        )
        message.body = request.body
        message.embeds = request.embed
        message.mentions = request.mentions
    }

    fun markRead(eid: String) {
        message(eid).isRead = true
    }

    fun deleteMessage(eid: String) {
        val message = message(eid)
        messages.remove(eid)
        messages.values.removeAll { it.parentEid == eid }
        if (message.type == "task") publish(TaskPayload.Event.DELETED, message)
    }

    // Comments and message actions; the toggles answer the message as it is afterwards.

    /** A page of the parent's comments, newest first. */
    fun comments(parentEid: String, offset: Int, limit: Int): CommentsResponse {
        message(parentEid)
        val all = messages.values.filter { it.parentEid == parentEid }.reversed().sortedByDescending { it.created }
        return CommentsResponse(all.drop(offset).take(limit), all.size > offset + limit)
    }

    fun like(eid: String, like: Boolean): MessageResponse {
        val message = message(eid)
        val likers = likes.getOrPut(eid) { mutableSetOf() }
        if (like) likers += activeUser().eid else likers -= activeUser().eid
        return message.apply { isLiked = like; numLikes = likers.size }
    }

    /** Comments are closed while a message is locked or not commentable. */
    fun setLocked(eid: String, lock: Boolean) = restrict(eid) { if (lock) locked += eid else locked -= eid }

    fun setCommentable(eid: String, commentable: Boolean) =
        restrict(eid) { if (commentable) uncommentable -= eid else uncommentable += eid }

    private fun restrict(eid: String, change: () -> Unit): MessageResponse {
        val message = message(eid)
        change()
        return message.apply { commentsDisabled = eid in locked || eid in uncommentable }
    }

    fun setSubscribed(eid: String, subscribe: Boolean) = message(eid).apply { isSubscribed = subscribe }

    fun reportMessage(eid: String) {
        reportedMessages += message(eid).eid
    }

    fun user(eid: String) = users[eid] ?: throw ApiException(404, "NOT_FOUND", "no user $eid")
    fun network(eid: String) = networks[eid] ?: throw ApiException(404, "NOT_FOUND", "no network $eid")

    fun reportUser(eid: String) {
        reportedUsers += user(eid).eid
    }

    /** The stand-in's translation: the text marked "[en] ". A comment asked for under another parent is not found. */
    fun translation(eid: String, parentEid: String?): TranslationResponse {
        val message = message(eid)
        if (parentEid != null && message.parentEid != parentEid) throw ApiException(404, "NOT_FOUND", "no comment $eid of $parentEid")
        return TranslationResponse(eid, message.title?.let { "[en] $it" }, "[en] " + (message.body ?: message.message.orEmpty()))
    }

    fun urlMetadata(url: String): MessageResponse.Embed {
        val uri = runCatching { URI(url) }.getOrNull()?.takeIf { it.scheme != null && it.host != null }
            ?: throw ApiException(400, message = "not a url: $url")
        val provider = "${uri.scheme}://${uri.host}"
        val title = uri.path.orEmpty().split('/').lastOrNull { it.isNotEmpty() } ?: uri.host
        val metadata = MessageResponse.Embed.Metadata(provider, null, title, url, "$provider/favicon.ico", "link", null, null)
        return MessageResponse.Embed(newEid("e"), metadata, url)
    }

    // Pins: a message is pinned while its "pinned" is set; a group's pins are those sent to the group.

    fun pin(request: PinRequest) {
        val message = message(request.messageEid)
        message.pinned = MessageResponse.Pinned(request.pinnedDate?.let(ZonedDateTime::parse))
        message.embedded = (message.embedded ?: MessageResponse.Embedded()).apply { pinner = users[request.userEid] ?: activeUser() }
    }

    fun unpin(request: PinRequest) {
        val message = message(request.messageEid)
        message.pinned = null
        message.embedded?.pinner = null
    }

    fun pinned(groupEid: String?) = PinnedMessagesResponse(PinnedMessagesResponse.Embedded(messages.values.filter { message ->
        message.pinned != null && (groupEid == null || message.embedded?.recipients.orEmpty().any { it.eid == groupEid })
    }))

    // Polls

    fun vote(messageEid: String, optionEid: String) {
        message(messageEid)
        votes.getOrPut(messageEid) { mutableMapOf() }[activeUser().eid] = optionEid
    }

    /** The poll message with its vote counts appended to the body. */
    fun poll(messageEid: String): MessageResponse {
        val message = message(messageEid)
        val counts = votes[messageEid].orEmpty().values.groupingBy { it }.eachCount().toSortedMap()
        if (counts.isEmpty()) return message
        return message.copy(body = listOfNotNull(message.body, "votes: " + counts.entries.joinToString { "${it.key}=${it.value}" }).joinToString("\n"))
    }

    // Search

    fun suggestions(query: String, types: String?): SuggestionsResponse {
        val wanted = types?.split(',')?.mapNotNull { name -> SuggestionType.values().firstOrNull { it.name.equals(name.trim(), true) } }
        fun matches(text: String?) = text?.contains(query, ignoreCase = true) == true
        fun iso(date: Date?) = date?.let { ZonedDateTime.ofInstant(it.toInstant(), ZoneOffset.UTC).toString() }
        val fromMessages = messages.values.filter { matches(it.title) || matches(it.body) }.mapNotNull {
            val text = it.title ?: it.body.orEmpty()
            when (it.type) {
                "news" -> iso(it.created)?.let { date -> Suggestion(SuggestionType.NEWS_ITEM, it.eid, text, date) }
                "event" -> iso(it.created)?.let { date -> Suggestion(SuggestionType.EVENT, it.eid, text, date) }
                "poll" -> Suggestion(SuggestionType.POLL, it.eid, text, null)
                else -> null
            }
        }
        val fromGroups = groups.values.filter { matches(it.name) }.map { Suggestion(SuggestionType.GROUP, it.eid, it.name, it.type) }
        val fromUsers = users.values.filter { matches(it.fullName) }.map { Suggestion(SuggestionType.USER, it.eid, it.fullName, it.primaryEmail) }
        return SuggestionsResponse((fromMessages + fromGroups + fromUsers).filter { wanted == null || it.type in wanted })
    }

    // Tasks

    /** my_tasks: assigned to the active user or a group of theirs; other_tasks: created by them for others only. */
    fun tasks(collection: String): List<MessageResponse> {
        val me = activeUser().eid
        fun isMine(task: MessageResponse) =
            task.embedded?.recipients.orEmpty().any { if (it.type == "group") isMember(it.eid) else it.eid == me }
        val tasks = messages.values.filter { it.type == "task" }
        return when (collection) {
            "my_tasks" -> tasks.filter(::isMine)
            "other_tasks" -> tasks.filter { it.embedded?.author?.eid == me && !isMine(it) }
            else -> throw ApiException(400, message = "no task collection $collection")
        }
    }

    fun setCompleted(eid: String, completed: Boolean) {
        val task = message(eid)
        if (task.isCompleted != completed) task.numCompleted = (task.numCompleted + if (completed) 1 else -1).coerceAtLeast(0)
        task.isCompleted = completed
        task.completedAt = if (completed) Date() else null
        task.embedded = (task.embedded ?: MessageResponse.Embedded()).apply { completedBy = if (completed) activeUser() else null }
        publish(if (completed) TaskPayload.Event.COMPLETED else TaskPayload.Event.ONGOING, task)
    }

    fun updateTask(eid: String, request: UpdateTaskRequest) {
        val task = message(eid)
        task.attachments = attachments(request.attachments, task.attachments.orEmpty())
        task.dueDate = request.dueDate?.let(::parseDate)
        task.title = request.title
        task.body = request.description
    }

    /** Sends the event to every account concerned: the author, the user recipients and the active user. */
    private fun publish(event: TaskPayload.Event, task: MessageResponse) {
        val accounts = listOfNotNull(task.embedded?.author?.eid, activeUserEid) +
            task.embedded?.recipients.orEmpty().filter { it.type == "user" }.map { it.eid }
        events.publish(TaskPayload(event, task.eid, task.embedded?.completedBy), accounts.toSet())
    }

    // Timeline

    fun timeline(groupEid: String?, userEid: String?, olderThan: String?, newerThan: String?, limit: Int): TimelineResponse {
        val older = olderThan?.let(::parseDate)
        val newer = newerThan?.let(::parseDate)
        return TimelineResponse(messages.values
            .filter { it.type == "news" || it.type == "update" }
            .filter { groupEid == null || it.embedded?.recipients.orEmpty().any { r -> r.eid == groupEid } }
            .filter { userEid == null || it.embedded?.author?.eid == userEid }
            .filter { older == null || it.created?.before(older) == true }
            .filter { newer == null || it.created?.after(newer) == true }
            .sortedByDescending { it.created }
            .take(limit))
    }

    // Files and chats

    /** A stored file, or an attachment of a stored message taken as one (it has no bytes, only its url). */
    fun file(eid: String): StoredFile = files[eid]
        ?: messages.values.flatMap { it.attachments.orEmpty() }.firstOrNull { it.eid == eid }
            ?.let { StoredFile(it.eid, it.name, it.type, null, ByteArray(0), it.url) }
        ?: throw ApiException(404, "NOT_FOUND", "no file $eid")

    fun upload(name: String?, parts: List<Part>): FileResponse {
        val content = parts.firstOrNull { it.fileName != null } ?: throw ApiException(400, message = "no file part")
        val type = parts.firstOrNull { it.name == "type" }?.bytes?.toString(Charsets.UTF_8)
        val file = StoredFile(newEid("f"), name ?: content.fileName, type, content.contentType, content.bytes)
        files[file.eid] = file
        return FileResponse(file.eid)
    }

    fun cloneFile(eid: String): FileResponse {
        val copy = file(eid).copy(eid = newEid("f"))
        files[copy.eid] = copy
        return FileResponse(copy.eid)
    }

    fun updateChatTitle(chatEid: String, request: UpdateChatTitleRequest) {
        chats.getOrPut(chatEid) { Chat(chatEid) }.title = request.title
    }

    fun updateChatIcon(chatEid: String, request: UpdateChatIconRequest) {
        chats.getOrPut(chatEid) { Chat(chatEid) }.iconFileUuid = file(request.fileUuid).eid
    }

    /** An ISO 8601 date-time; one without an offset is read in the server's zone. */
    private fun parseDate(text: String): Date = Date.from(
        runCatching { OffsetDateTime.parse(text).toInstant() }
            .getOrElse { LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant() }
    )
}
