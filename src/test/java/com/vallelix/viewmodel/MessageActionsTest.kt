/*
 * Pushes MessageDetailAction values through the graph's
 * MessageActionsInteractorDelegate.actionProcessor on a PublishSubject and collects
 * MessageDetailResult values in one TestObserver per test. setUp seeds the server and the local
 * database with the same five messages by Ann (u1): a news item, a comment, and news addressed to
 * one group, to one user, and to both. send pushes one action and waits up to five seconds for
 * OkHttp to report no running calls. It returns only the results emitted since, turning Error
 * results into their HTTP status code. The tests cover delete, pin and unpin, opening recipients,
 * reports, URL clicks and downloads.
 */
package com.vallelix.viewmodel

import android.app.DownloadManager
import com.vallelix.dagger.AppGraph
import com.vallelix.module.data.model.api.response.*
import com.vallelix.module.data.model.api.response.MessageResponse.Recipient
import com.vallelix.module.data.model.domain.MessageModel.Type.*
import com.vallelix.stubs.apiserver.InitialData
import com.vallelix.testing.ServerFixture
import com.vallelix.ui.navigation.*
import com.vallelix.viewmodel.delegates.messageactions.*
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction.*
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult.*
import com.vallelix.viewmodel.delegates.messageactions.PinResult.*
import io.reactivex.rxjava3.observers.TestObserver
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/** The graph's MessageActionsInteractorDelegate on one action stream, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessageActionsTest {
    private val ann = UserResponse("u1", "Ann")
    private val group = Recipient("g1", "group", null, null)
    private val user = Recipient("u2", "user", null, null)
    private lateinit var fixture: ServerFixture
    private lateinit var graph: AppGraph
    private val actions = PublishSubject.create<MessageDetailAction>()
    private val results = TestObserver<MessageDetailResult>()

    /**
     * The recipients go into the embedded data, after the author Ann.
     */
    private fun msg(eid: String, type: String = "news", vararg to: Recipient) =
        MessageResponse(eid = eid, type = type, embedded = MessageResponse.Embedded(ann, null, null, to.toList()))

    @Before
    fun setUp() {
        val messages = listOf(msg("n1"), msg("c1", "comment"), msg("one-group", to = arrayOf(group)),
            msg("one-user", to = arrayOf(user)), msg("two", "news", group, user))
        fixture = ServerFixture(responseGson().toJson(InitialData(users = listOf(ann), messages = messages, activeUserEid = "u1")))
        graph = AppGraph(RuntimeEnvironment.getApplication(), fixture.environment, Schedulers.trampoline(), Dispatchers.Unconfined)
        // "net" is the network id every action in these tests passes.
        graph.sharedStorageUtils.networkEid = "net"
        graph.dbHandler.setActiveProfileUser(ann)
        messages.forEach { graph.dbHandler.addMessage(it) }
        // Subscribed once per test, so results build up across sends and send slices off the new
        // ones.
        actions.compose(graph.messageActionsInteractorDelegate.actionProcessor()).subscribe(results)
    }

    @After
    fun tearDown() = fixture.close()

    /** The results [action] gave once the app's HTTP calls, whose callbacks emit, are done. */
    private fun send(action: MessageDetailAction): List<Any?> {
        val before = results.values().size
        actions.onNext(action)
        // The Retrofit call factory is cast to OkHttpClient so its dispatcher can report in-flight
        // calls.
        val http = (graph.apiClient.retrofit.callFactory() as OkHttpClient).dispatcher
        val end = System.currentTimeMillis() + 5000
        // When the five seconds run out the loop just ends, and the assertion then compares
        // whatever results arrived.
        while (http.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(5)
        // An Error whose throwable is not an HttpException maps to null.
        return results.values().drop(before).map { if (it is Error) (it.throwable as? HttpException)?.code() else it }
    }

    private fun nav(to: NavBase) = listOf(Navigation(to))

    @Test
    fun deleteClosesTheScreenExceptForComments() {
        // Deleting news gives CloseScreen navigation, while deleting a comment emits nothing.
        assertEquals(nav(CloseScreen), send(Delete("net", "n1", NEWS)))
        assertEquals(emptyList<Any>(), send(Delete("net", "c1", COMMENT)))
        // n1 is gone from the local database and c1 from the server.
        assertEquals(null to false, graph.dbHandler.getMessage("n1") to ("c1" in fixture.server.messages))
        fixture.server.refused["DELETE"] = 500
        // With DELETE refused, the result is the status code 500 rather than a navigation.
        assertEquals(listOf(500), send(Delete("net", "two", NEWS)))
    }

    @Test
    fun pinAndUnpinGiveOptimisticResultsOrFailures() {
        val noon = LocalDateTime.of(2024, 6, 1, 12, 0)
        // The optimistic pin result carries back the time and type given in the action.
        assertEquals(listOf(PinFinished(PinOptimisticSuccess(noon, NEWS))), send(PinMessage("n1", "net", noon, NEWS)))
        assertEquals(listOf(PinFinished(UnpinOptimisticSuccess)), send(UnpinMessage("n1", "net")))
        fixture.server.refused["/pins"] = 500
        // A refused pin or unpin gives PinFail or UnpinFail rather than an Error result.
        assertEquals(listOf(PinFinished(PinFail)), send(PinMessage("n1", "net", noon, NEWS)))
        assertEquals(listOf(PinFinished(UnpinFail)), send(UnpinMessage("n1", "net")))
    }

    @Test
    fun recipientsOpenByCountAndTypeAndEditNavigates() {
        // One recipient opens that group or user directly, two open the recipients list, and none
        // gives no result.
        assertEquals(nav(NavigateToGroup("g1")), send(OpenRecipients("one-group")))
        assertEquals(nav(NavigateToUser("u2")), send(OpenRecipients("one-user")))
        assertEquals(nav(NavigateToRecipients("two")), send(OpenRecipients("two")))
        assertEquals(emptyList<Any>(), send(OpenRecipients("n1")))
        assertEquals(nav(NavigateToEdit(NEWS, "n1")), send(OpenEditComposeMessage(NEWS, "n1")))
    }

    @Test
    fun reportsAreSentAndFailuresReported() {
        assertEquals(listOf(MessageReported), send(ReportMessage("net", "n1")))
        assertEquals(listOf(UserReported), send(ReportUser("net", "u1")))
        assertEquals(setOf("n1") to setOf("u1"), fixture.server.reportedMessages to fixture.server.reportedUsers)
        fixture.server.refused["/report"] = 500
        // Once reports are refused, the same report gives the status code 500.
        assertEquals(listOf(500), send(ReportUser("net", "u1")))
    }

    @Test
    fun urlClicksNavigateOrDownloadAndFilesDownload() {
        val downloads = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java))
        assertEquals(listOf(FileDownloadStarted), send(DownloadFile("${fixture.baseUrl}files/a", "a.pdf", "application/pdf", "net")))
        // A null URL gives no result and no download request.
        assertEquals(emptyList<Any>(), send(DownloadFile(null, "b.pdf", null, "net")))
        assertEquals(listOf(FileDownloadStarted), send(HandleUrlClick("${fixture.baseUrl}files/c")))
        // Only a and c were queued, in that order, confirming that the null-URL call queued
        // nothing.
        assertEquals(listOf("a", "c"), (0L until downloads.requestCount).map { shadowOf(downloads.getRequest(it)).uri.lastPathSegment })
        // A link outside the fixture's base URL becomes external navigation.
        assertEquals(nav(NavigateToExternalUrl("https://example.com/x")), send(HandleUrlClick("https://example.com/x")))
    }
}
