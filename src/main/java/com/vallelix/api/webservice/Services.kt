/*
 * Declares the Retrofit interfaces of the REST API, with paths relative to Environment.apiBaseUrl
 * and mostly under networks/{networkEid}. Methods come in three styles: Rx Single or Completable,
 * Retrofit Call, and suspend functions. Several endpoints exist twice, once per style, with a Co
 * suffix on the suspend one. Nullable Query arguments are left out of the URL when null, as for a
 * translation's parent, the group of pins and the timeline filters. Instances are made by
 * ApiClient.create, so every call goes through its error-code interceptor.
 */
package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.request.EditedMessageRequest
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
import com.vallelix.module.data.model.api.response.PinnedMessagesResponse
import com.vallelix.module.data.model.api.response.TimelineResponse
import com.vallelix.module.data.model.api.response.TranslationResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.api.response.SuggestionsResponse
import com.vallelix.module.data.model.api.response.UserSettingsResponse
import com.vallelix.usecase.GroupContainer
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * These are suspend calls with a Unit result, so success is all they report. A failing status is
 * thrown to the coroutine rather than returned.
 */
interface ChatService {
    @PUT("networks/{networkEid}/chats/{chatEid}/title")
    suspend fun updateTitle(@Path("networkEid") networkEid: String, @Path("chatEid") chatEid: String, @Body request: UpdateChatTitleRequest)

    @PUT("networks/{networkEid}/chats/{chatEid}/icon")
    suspend fun updateIcon(@Path("networkEid") networkEid: String, @Path("chatEid") chatEid: String, @Body request: UpdateChatIconRequest)
}

/**
 * An Rx Single here makes its request on each subscription, not when the method is called. It
 * emits one parsed response or an error.
 */
interface CommentService {
    /** A page of the parent's comments, newest first. */
    @GET("networks/{networkEid}/messages/{parentEid}/comments")
    fun getComments(
        @Path("networkEid") networkEid: String,
        @Path("parentEid") parentEid: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Single<CommentsResponse>
}

interface FileService {
    /**
     * Path values bind by their annotation name, so fileEid coming before networkEid in the
     * parameter list does not change the URL.
     */
    @POST("networks/{networkEid}/files/{fileEid}/clone")
    suspend fun cloneAttachment(@Path("fileEid") fileEid: String, @Path("networkEid") networkEid: String): FileResponse

    /**
     * Sends a multipart body: file is one part, and each types entry adds a part named by its key,
     * while the file name goes in the query. JvmSuppressWildcards keeps the map's value type as
     * plain RequestBody, which Retrofit needs in order to accept the PartMap.
     */
    @Multipart
    @POST("networks/{networkEid}/files")
    fun uploadFile(
        @Path("networkEid") networkId: String,
        @Query("name") name: String,
        @Part file: MultipartBody.Part,
        @PartMap types: Map<String, @JvmSuppressWildcards RequestBody>
    ): Single<FileResponse>
}

interface GroupService {
    /**
     * Enabling and disabling notifications use the same path: POST turns them on and DELETE turns
     * them off.
     */
    @POST("networks/{networkEid}/groups/{groupEid}/notifications")
    fun enableNotifications(@Path("networkEid") networkEid: String, @Path("groupEid") groupEid: String): Completable

    @DELETE("networks/{networkEid}/groups/{groupEid}/notifications")
    fun disableNotifications(@Path("networkEid") networkEid: String, @Path("groupEid") groupEid: String): Completable

    /**
     * Uses the same path as VallelixService.getGroup, but parses the answer into a GroupResponse
     * inside a Single instead of a GroupContainer inside a Call.
     */
    @GET("networks/{networkEid}/groups/{groupEid}")
    fun getGroup(@Path("networkEid") networkEid: String, @Path("groupEid") groupEid: String): Single<GroupResponse>
}

interface MessageService {
    /**
     * Not scoped to a network. Retrofit URL-encodes the url value into the query string.
     */
    @GET("embeds")
    fun getUrlMetadata(@Query("url") url: String): Single<MessageResponse.Embed>

    /**
     * News items and ordinary messages are marked read at separate paths. The Co pair below calls
     * the same two paths as suspend functions.
     */
    @POST("networks/{networkEid}/news/{messageEid}/read")
    fun markNewsItemRead(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Completable

    @POST("networks/{networkEid}/messages/{messageEid}/read")
    fun markMessageRead(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Completable

    @POST("networks/{networkEid}/news/{messageEid}/read")
    suspend fun markNewsItemReadCo(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String)

    @POST("networks/{networkEid}/messages/{messageEid}/read")
    suspend fun markMessageReadCo(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String)

    /**
     * The created message comes back in the response, while updateMessage below answers with no
     * body.
     */
    @POST("networks/{networkEid}/messages")
    fun createMessage(@Path("networkEid") networkEid: String, @Body request: NewMessageRequest): Single<MessageResponse>

    @PUT("networks/{networkEid}/messages/{messageEid}")
    fun updateMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String, @Body request: EditedMessageRequest): Completable

    /**
     * embed is non-null, so it is always part of the query.
     */
    @GET("networks/{networkEid}/messages/{messageEid}")
    fun getMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String, @Query("embed") embed: String): Single<MessageResponse>
    @DELETE("networks/{networkEid}/news/{messageEid}")
    fun deleteNewsItem(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Completable

    /**
     * deleteNewsItem and deleteMessage differ only in the news or messages path segment.
     */
    @DELETE("networks/{networkEid}/messages/{messageEid}")
    fun deleteMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Completable

    // The toggles below answer the message as it is afterwards.

    @POST("networks/{networkEid}/messages/{messageEid}/like")
    fun likeMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    /**
     * Each toggle pair shares one path: POST sets the state and DELETE clears it.
     */
    @DELETE("networks/{networkEid}/messages/{messageEid}/like")
    fun unlikeMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    @POST("networks/{networkEid}/messages/{messageEid}/commentable")
    fun allowComments(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    @DELETE("networks/{networkEid}/messages/{messageEid}/commentable")
    fun disallowComments(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    /**
     * Locking has separate news and messages paths, as reading and deleting do.
     */
    @POST("networks/{networkEid}/news/{messageEid}/lock")
    fun lockNewsItem(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    @DELETE("networks/{networkEid}/news/{messageEid}/lock")
    fun unlockNewsItem(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    @POST("networks/{networkEid}/messages/{messageEid}/lock")
    fun lockMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    @DELETE("networks/{networkEid}/messages/{messageEid}/lock")
    fun unlockMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    @POST("networks/{networkEid}/messages/{messageEid}/subscription")
    fun subscribe(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    @DELETE("networks/{networkEid}/messages/{messageEid}/subscription")
    fun unsubscribe(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Single<MessageResponse>

    /**
     * A Completable, so only success or failure matters and no body is parsed.
     */
    @POST("networks/{networkEid}/messages/{messageEid}/report")
    fun reportMessage(@Path("networkEid") networkEid: String, @Path("messageEid") messageEid: String): Completable

    /** parentEid: the message a comment belongs to, when it is one. */
    @GET("networks/{networkEid}/messages/{messageEid}/translation")
    fun getTranslation(
        @Path("networkEid") networkEid: String,
        @Path("messageEid") messageEid: String,
        @Query("parent") parentEid: String?
    ): Single<TranslationResponse>
}

/**
 * Answers the parsed page directly. As a suspend function, it throws on a failing status.
 */
interface PageService {
    @GET("networks/{networkEid}/page")
    suspend fun getCustomPage(@Path("networkEid") networkEid: String): CustomPageResponse
}

interface PollService {
    /**
     * Poll endpoints are not under networks/{networkEid}; the message, poll and option eids alone
     * name the target.
     */
    @POST("messages/{messageEid}/polls/{pollEid}/options/{optionEid}/vote")
    suspend fun vote(@Path("messageEid") messageEid: String, @Path("pollEid") pollEid: String, @Path("optionEid") optionEid: String)

    /**
     * The poll is fetched as a whole MessageResponse, not as a poll-specific type.
     */
    @GET("messages/{messageEid}/polls/{pollEid}")
    suspend fun getPollCo(@Path("messageEid") messageEid: String, @Path("pollEid") pollEid: String): MessageResponse
}

interface SearchService {
    /**
     * types is one string, sent as a single query value.
     */
    @GET("networks/{networkEid}/suggestions")
    fun getSuggestions(@Path("networkEid") networkEid: String, @Query("query") query: String, @Query("types") types: String): Single<SuggestionsResponse>
}

interface TaskService {
    /** collection: "my_tasks" or "other_tasks". */
    @GET("networks/{networkEid}/tasks")
    suspend fun getTasks(@Path("networkEid") networkEid: String, @Query("collection") collection: String): List<MessageResponse>

    /**
     * Deleting a task uses the messages path, while status changes and edits use tasks paths.
     */
    @DELETE("networks/{networkEid}/messages/{taskEid}")
    suspend fun deleteTask(@Path("networkEid") networkEid: String, @Path("taskEid") taskEid: String)

    /**
     * complete and ongoing are separate POSTs, and neither sends a body.
     */
    @POST("networks/{networkEid}/tasks/{taskEid}/complete")
    suspend fun markCompleted(@Path("networkEid") networkEid: String, @Path("taskEid") taskEid: String)

    @POST("networks/{networkEid}/tasks/{taskEid}/ongoing")
    suspend fun markOngoing(@Path("networkEid") networkEid: String, @Path("taskEid") taskEid: String)

    @PUT("networks/{networkEid}/tasks/{taskEid}")
    suspend fun updateTask(@Path("networkEid") networkEid: String, @Path("taskEid") taskEid: String, @Body request: UpdateTaskRequest)
}

interface TimelineService {
    /**
     * A null groupEid leaves the group query parameter out of the URL.
     */
    @GET("networks/{networkEid}/pins")
    suspend fun getPinnedMessages(@Path("networkEid") networkEid: String, @Query("group") groupEid: String?): PinnedMessagesResponse

    /**
     * pinMessage and pinMessageCo send the same request, one as a Completable and one as a suspend
     * call.
     */
    @POST("networks/{networkEid}/pins")
    fun pinMessage(@Path("networkEid") networkEid: String, @Body request: PinRequest): Completable

    @POST("networks/{networkEid}/pins")
    suspend fun pinMessageCo(@Path("networkEid") networkEid: String, @Body request: PinRequest)

    /**
     * Retrofit's DELETE annotation rejects a Body, so this DELETE is declared through HTTP with
     * hasBody = true in order to send the PinRequest.
     */
    @HTTP(method = "DELETE", path = "networks/{networkEid}/pins", hasBody = true)
    fun unpinMessage(@Path("networkEid") networkEid: String, @Body request: PinRequest): Completable
}

interface NetworkService {
    @GET("networks/{networkEid}")
    fun getNetwork(@Path("networkEid") networkEid: String): Single<NetworkResponse>
}

interface UserService {
    /** The signed-in user. */
    @GET("networks/{networkEid}/me")
    fun getActiveUser(@Path("networkEid") networkEid: String): Single<UserResponse>

    /**
     * getActiveUser and getUser both answer a UserResponse; getUser needs the other user's eid in
     * the path.
     */
    @GET("networks/{networkEid}/users/{userEid}")
    fun getUser(@Path("networkEid") networkEid: String, @Path("userEid") userEid: String): Single<UserResponse>

    /**
     * Reporting a user sends no body and parses none back.
     */
    @POST("networks/{networkEid}/users/{userEid}/report")
    fun reportUser(@Path("networkEid") networkEid: String, @Path("userEid") userEid: String): Completable
}

/**
 * These return Retrofit Call objects, so nothing is sent until the caller runs execute or enqueue.
 * A Call runs only once, so a retry needs clone.
 */
interface VallelixService {
    @POST("networks/{networkEid}/groups/{groupEid}/members")
    fun joinGroup(@Path("networkEid") networkEid: String, @Path("groupEid") groupEid: String): Call<FeedbackResponse>

    /**
     * Call<Void> means only the status counts and no body is parsed.
     */
    @DELETE("networks/{networkEid}/groups/{groupEid}/members")
    fun leaveGroup(@Path("networkEid") networkEid: String, @Path("groupEid") groupEid: String): Call<Void>

    @GET("networks/{networkEid}/groups/{groupEid}")
    fun getGroup(@Path("networkEid") networkEid: String, @Path("groupEid") groupEid: String): Call<GroupContainer>

    /**
     * A null parentEid leaves the parent filter out, while limit and offset are always sent.
     */
    @GET("networks/{networkEid}/groups")
    fun getGroups(
        @Path("networkEid") networkEid: String,
        @Query("collection") type: String,
        @Query("parent") parentEid: String?,
        @Query("scope") scope: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int
    ): Call<GroupsCollectionResponse>

    /**
     * filters defaults to an empty map, which adds no query values; otherwise each entry becomes
     * one more query parameter.
     */
    @GET("networks/{networkEid}/groups/search")
    fun searchGroups(
        @Path("networkEid") networkEid: String,
        @Query("query") query: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @QueryMap filters: Map<String, String> = emptyMap()
    ): Call<GroupsCollectionResponse>

    /**
     * Unlike its neighbours in this interface, this one returns a Single, not a Call.
     */
    @GET("networks/{networkEid}/settings")
    fun getUserSettings(@Path("networkEid") networkEid: String): Single<UserSettingsResponse>
}

/**
 * The timeline path is not under networks/. The network goes in the query and is nullable, like
 * the other filters.
 */
interface VallelixServiceCo {
    /**
     * The nullable return type lets Retrofit hand back null for a response with no body, instead
     * of throwing.
     */
    @GET("timeline")
    suspend fun getTimeline(
        @Query("network") networkEid: String?,
        @Query("olderThan") olderThan: String?,
        @Query("newerThan") newerThan: String?,
        @Query("group") groupEid: String?,
        @Query("user") userEid: String?,
        @Query("limit") limit: Int
    ): TimelineResponse?
}
