/*
 * Tests the compose, send, upload and chat use cases against a local API server. They use the real
 * object graph from ServerFixture and a trampoline scheduler, so Rx work runs on the test thread.
 * Drafts are built in the compose repository with draft() and uploads are added to the upload
 * repository. Each use case then runs to completion before the test checks what the server stored,
 * what the local database holds and whether the draft was removed. Entries in the server's refused
 * map make matching requests fail, so tests also check that a failure leaves state unchanged and
 * that a retry succeeds after clearing it.
 */
package com.vallelix.usecase

import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableNativeMap
import com.vallelix.controller.message.MentionSpan
import com.vallelix.module.data.model.domain.MentionModel
import com.vallelix.module.data.model.domain.MessageModel.Type
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.UploadModel
import com.vallelix.module.data.model.domain.UploadModel.State.Failed
import com.vallelix.module.data.model.domain.UploadModel.State.Finished
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.storage.repository.ChatRepository
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider
import com.vallelix.testing.ServerFixture
import com.vallelix.usecase.uploader.ExecuteUploadUseCase
import com.vallelix.usecase.uploader.FileRequestBodyFactory
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ComposeUseCasesTest {
    /**
     * p1 is a parent for comments, and its attachments a-img and a-doc back the upload and clone
     * checks; e1 is the message edited later.
     */
    private val fixture = ServerFixture("""{"activeUserEid": "me", "users": [{"eid": "me"}, {"eid": "ann"}],
        "groups": [{"eid": "g1", "name": "G"}], "messages": [
        {"eid": "p1", "type": "news", "attachments": [{"eid": "a-img", "type": "image"}, {"eid": "a-doc", "type": "file", "name": "doc.pdf"}]},
        {"eid": "e1", "type": "update", "body": "old", "attachments": [{"eid": "a-doc", "type": "file"}]}]}""")
    private val io = Schedulers.trampoline()
    private val uploads = fixture.graph.uploadRepository
    private val compose = fixture.graph.composeRepository
    /**
     * Starts with no React context; the private message test sets one to capture emitted events.
     */
    private val react = ReactInstanceManager()
    /**
     * Built with the same compose repository and database as the graph, so the test reads the
     * drafts and stored messages that sending acts on.
     */
    private val send = SendMessageUseCase(compose, fixture.api.create(), MessageDetailEmbedProvider(), fixture.db, GetMessageContainerIdsUseCase(), react)
    private val executeUpload = ExecuteUploadUseCase(fixture.api.create(), FileRequestBodyFactory(RuntimeEnvironment.getApplication()), uploads, io, io)

    @After
    fun tearDown() = fixture.close()

    /**
     * Subscribing to observeById sets up the draft for eid and type. The recipient is saved only
     * when given, and the body is set with no mentions.
     */
    private fun draft(eid: String, type: Type, recipient: RecipientModel? = null, body: String = "") {
        compose.observeById(eid, type, "c", null).now()
        recipient?.let { compose.saveRecipient(eid, it) }
        compose.updateBody(eid, body, emptyList())
    }

    /**
     * single() fails if no stored message, or more than one, has this body, so each test uses
     * unique bodies.
     */
    private fun sent(body: String) = fixture.server.messages.values.single { it.body == body }
    /**
     * Writes the text to a cache file and returns its file URI.
     */
    private fun fileUri(name: String, text: String) = Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(text) }).toString()
    /**
     * Uploads default to Scheduled and to message d.
     */
    private fun upload(id: Long, mime: String, type: String?, state: UploadModel.State = UploadModel.State.Scheduled, messageId: String = "d") =
        uploads.addUpload(UploadModel(id, messageId, "n1", fileUri("photo.jpg", "jpeg"), "photo.jpg", mime, type, state))
    /**
     * Current state of the upload, or null once it has been removed.
     */
    private fun state(id: Long) = uploads.observeUploadById(id).now()!!.toNullable()?.state

    // Drafts and uploads live in subjects, so what they hold is there at once; network calls get 10 s
    private fun <T : Any> Observable<T>.now(): T? = test().values().lastOrNull()
    /**
     * blockingAwait returns false on timeout, which fails the assertion. An error is thrown
     * instead.
     */
    private fun Completable.done() = assertTrue(blockingAwait(10, SECONDS))

    // Send a message

    @Test
    fun newCommentGoesToItsParentWithEmbedAndMentionsThenDraftIsDeleted() {
        draft("d1", Type.COMMENT, RecipientModel("p1", RecipientModel.Type.GROUP, null, null))
        // The mention starts at 3 with length 4, covering @Ann.
        compose.updateBody("d1", "hi @Ann", listOf(MentionModel(3, 4, "ann", MentionModel.Type.USER)))
        // The embed is loaded from the server so its eid can be matched in the sent comment.
        val embed = fixture.graph.loadMetaUrlUseCase.execute("https://ex.com/a").timeout(10, SECONDS).blockingGet()
        compose.addUrlMeta("d1", embed)

        fixture.server.refused["POST /networks/n1/messages"] = 500
        // With the post refused, the send errors and the draft stays intact.
        send.execute("n1", "d1", false).test().awaitDone(10, SECONDS).assertError(HttpException::class.java)
        assertEquals("hi @Ann", compose.observeMessageByEid("d1").now()!!.body) // kept for a retry
        fixture.server.refused.clear()

        send.execute("n1", "d1", false).done()
        val comment = sent("hi @Ann")
        // The comment goes to parent p1 as type comment and carries the embed's URL and eid.
        assertEquals(listOf("comment", "p1", "https://ex.com/a", embed.eid), comment.embeds!!.single().let { listOf(comment.type, comment.parentEid, it.url, it.eid) })
        assertEquals(listOf(3 to 4), comment.mentions!!.map { it.start to it.length })
        assertEquals(emptyList<Any>(), comment.attachments)
        // The sent comment is stored locally under its parent p1.
        assertEquals(listOf(comment.eid), fixture.db.getMessages("p1").map { it.eid })
        // The draft is deleted after a successful send.
        compose.observeMessageByEid("d1").test().assertNoValues()
    }

    @Test
    fun newUpdateSendsFinishedUploadsAndIsStoredInNetworkAndGroupTimelines() {
        draft("d2", Type.UPDATE, RecipientModel("g1", RecipientModel.Type.GROUP, "G", null), "news")
        // Two finished uploads and one still started; only the finished ones are attached, in the
        // order added.
        upload(1, "image/png", "image", Finished("a-img"), "d2")
        upload(2, "application/pdf", null, Finished("a-doc"), "d2")
        upload(3, "video/mp4", "video", UploadModel.State.Started, "d2")

        send.execute("n1", "d2", false).done()
        val update = sent("news")
        assertEquals(listOf("a-img", "a-doc"), update.attachments!!.map { it.eid })
        assertEquals(listOf("g1"), update.embedded!!.recipients!!.map { it.eid })
        // The update is stored once in the network timeline n1 and once in the group g1.
        assertEquals(listOf(update.eid, update.eid), listOf("n1", "g1").map { fixture.db.getMessages(it).single().eid })
        // Uploads tied to the draft are cleared after sending.
        assertEquals(emptyList<Any>(), uploads.observeUploadByMessageId("d2").now()!!)
    }

    @Test
    fun editUpdatesTheMessageAndStoresTheServerVersion() {
        // The edit path needs the message already in the local database.
        fixture.db.addMessage(fixture.server.messages.getValue("e1"))
        draft("e1", Type.UPDATE, body = "edited")

        send.execute("n1", "e1", true).done()
        // The body changes while the existing attachment a-doc is kept.
        assertEquals(listOf("edited", "a-doc"), fixture.server.messages.getValue("e1").let { listOf(it.body, it.attachments!!.single().eid) })
        assertEquals("edited", fixture.db.getMessage("e1")!!.body)
        compose.observeMessageByEid("e1").test().assertNoValues()
    }

    @Test
    fun privateMessageIsPostedToReactNativeAndNotStored() {
        val ann = RecipientModel("ann", RecipientModel.Type.USER, "Ann", null)
        draft("d3", Type.PRIVATE, ann, "no context")
        send.execute("n1", "d3", false).done() // no React context: the event is dropped

        // With a context set, the send emits one event to React Native.
        react.currentReactContext = ReactContext()
        draft("d4", Type.PRIVATE, ann, "psst")
        send.execute("n1", "d4", false).done()
        val message = sent("psst")
        val (name, data) = react.currentReactContext!!.emittedEvents.single()
        assertEquals("privateMessagePosted", name)
        // The event carries the server's message eid, the conversation eid from the sent message,
        // the body and the recipient's user id.
        assertEquals(
            mapOf("messageId" to message.eid, "conversationId" to message.data!!.conversation!!.eid, "body" to "psst", "userId" to "ann"),
            (data as WritableNativeMap).toHashMap()
        )
        // Private messages are not written to the local database.
        assertNull(fixture.db.getMessage(message.eid))
        compose.observeMessageByEid("d4").test().assertNoValues()

        // The edit reuses the server eid as the draft id, and true selects the edit path.
        draft(message.eid, Type.PRIVATE, ann, "psst!")
        send.execute("n1", message.eid, true).done()
        assertEquals("psst!", fixture.server.messages.getValue(message.eid).body)
        compose.observeMessageByEid(message.eid).test().assertNoValues()
    }

    // Compose body and url embeds

    @Test
    fun bodyTakesMentionSpansAndUrlLoadsAsEmbed() {
        draft("d5", Type.COMMENT)
        val update = UpdateComposeMessageBodyUseCase(compose)
        val text = SpannableString("hi @Ann and @Bob").apply {
            // Spans cover 3..7 and 12..16, giving mentions at start 3 and start 12, each 7 − 3 = 4
            // long.
            setSpan(MentionSpan("ann"), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(MentionSpan("bob"), 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        update.execute("d5", text).done()
        val body = compose.observeMessageByEid("d5").now()!!
        assertEquals("hi @Ann and @Bob", body.body)
        // Sorted by start, so the check holds whatever order the spans are read in.
        assertEquals(listOf(MentionModel(3, 4, "ann", MentionModel.Type.USER), MentionModel(12, 4, "bob", MentionModel.Type.USER)), body.mentions.sortedBy { it.start })
        // A plain string clears the mentions.
        update.execute("d5", "plain").done()
        assertEquals(emptyList<Any>(), compose.observeMessageByEid("d5").now()!!.mentions)

        val loadMeta = fixture.graph.loadMetaUrlUseCase
        val embed = loadMeta.execute("https://ex.com/news/launch").timeout(10, SECONDS).blockingGet()
        // For this URL, the title is the last path segment launch and the provider URL is scheme
        // plus host.
        assertEquals(listOf("https://ex.com/news/launch", "launch", "https://ex.com"), listOf(embed.url, embed.title, embed.providerUrl))
        // Input that is not a URL surfaces as an HTTP error from the server.
        loadMeta.execute("not a url").test().awaitDone(10, SECONDS).assertError(HttpException::class.java)
    }

    // Uploads

    @Test
    fun uploadKeepsServerEidRejectsWrongMimeTypeAndMarksFailures() {
        upload(1, "image/jpeg", "image")
        executeUpload.execute("n1", 1).done()
        // The finished state carries the server's file eid, which is used to look up the stored
        // file.
        val stored = fixture.server.files.getValue((state(1) as Finished).uploadEid)
        assertEquals(listOf("photo.jpg", "image", "image/jpeg", "jpeg"), listOf(stored.name, stored.type, stored.mimeType, String(stored.bytes)))

        // The MIME type is image but the type is video, so the upload fails without a request.
        upload(2, "image/jpeg", "video")
        executeUpload.execute("n1", 2).done()
        // The server still holds only the first file.
        assertEquals(listOf(Failed, 1), listOf(state(2), fixture.server.files.size)) // nothing sent

        fixture.server.refused["POST /networks/n1/files"] = 500
        upload(3, "text/plain", null)
        executeUpload.execute("n1", 3).done()
        assertEquals(Failed, state(3))
        fixture.server.refused.clear()
        executeUpload.execute("n1", 3).done() // a failed upload may be retried
        assertTrue(state(3) is Finished)
    }

    @Test
    fun cancelRemovesUploadsAndCloneCopiesAnAttachment() = runBlocking {
        upload(1, "image/jpeg", "image")
        upload(2, "image/jpeg", "image")
        // execute only builds the Completable; nothing is removed until it is subscribed.
        val cancel = fixture.graph.cancelUploadUseCase.execute(1)
        assertTrue(state(1) != null) // only when subscribed
        cancel.done()
        // The coroutine variant removes the upload when called.
        fixture.graph.cancelUploadUseCaseCo.execute(2)
        assertEquals(listOf(null, null), listOf(state(1), state(2)))

        val clone = fixture.graph.cloneAttachmentUseCase
        // Cloning creates a new server file from a-doc and returns its eid; the name doc.pdf comes
        // from p1's attachment.
        val copy = clone.execute("a-doc", "n1")
        assertEquals("doc.pdf", fixture.server.files.getValue(copy).name)
        // An unknown attachment raises an ApiError with code NOT_FOUND.
        assertEquals(ApiError.Code.NOT_FOUND, (runCatching { clone.execute("nope", "n1") }.exceptionOrNull() as ApiError).code)
    }

    // Chats

    @Test
    fun chatTitleChangesTheServerFirstAndWaitsForTheChat() = runBlocking {
        val chats = fixture.graph.chatRepository.apply { saveChat(ChatRepository.Chat("c1", "Old", null)) }
        val update = fixture.graph.updateChatTitleUseCase
        // Reads the chat's title from the local repository.
        fun title() = runBlocking { chats.observeChatByEid("c1").first().toNullable()!!.title }
        withTimeout(10_000) { update.execute("n1", "c1", "New").collect() }
        // Both the server and the local chat hold the new title.
        assertEquals(listOf("New", "New"), listOf(fixture.server.chats.getValue("c1").title, title()))

        // Any PUT ending in /title fails with 500. The error reaches the caller and the local
        // title stays New, so the server is changed first.
        fixture.server.refused["PUT .*/title"] = 500
        assertTrue(runCatching { update.execute("n1", "c1", "Other").collect() }.exceptionOrNull() is HttpException)
        assertEquals("New", title())

        fixture.server.refused.clear()
        assertNull(withTimeoutOrNull(1_000) { update.execute("n1", "c2", "X").collect() }) // no chat c2 here: it waits
        // The server never gets a chat entry for c2.
        assertNull(fixture.server.chats["c2"])
    }

    @Test
    fun avatarIsUploadedAsIconAndSetOnTheChat() = runBlocking {
        val uri = fileUri("avatar.png", "png")
        val chats = fixture.graph.chatRepository.apply { saveChat(ChatRepository.Chat("c1", "Chat", null)) }
        val useCase = fixture.graph.uploadChatAvatarUseCase
        // collect runs the flow until it completes, bounded by ten seconds.
        withTimeout(10_000) { useCase.execute("n1", "c1", uri).collect() }

        // The chat's icon UUID names the uploaded file on the server.
        val icon = fixture.server.files.getValue(fixture.server.chats.getValue("c1").iconFileUuid!!)
        // The file is stored with type icon, MIME type image/png and the file's bytes.
        assertEquals(listOf("avatar.png", "icon", "image/png", "png"), listOf(icon.name, icon.type, icon.mimeType, String(icon.bytes)))
        // The local chat keeps the original file URI as its icon.
        assertEquals(uri, chats.observeChatByEid("c1").first().toNullable()!!.iconUri)
    }
}
