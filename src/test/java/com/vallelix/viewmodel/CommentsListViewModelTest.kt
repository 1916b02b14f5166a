/*
 * Drives a CommentsListViewModel from AppGraph's factory against a ServerFixture seeded with task
 * t1 and eleven comments on it, with Rx and coroutine work run on the calling thread. The test
 * class is its own LifecycleOwner, kept RESUMED. Its observer records every state, plus the first
 * one-shot value that state carries (error, navigation, snackbar or compose), so `states` and
 * `events` stay index-aligned. Server answers arrive on other threads, so `await` keeps sleeping,
 * idling the main looper and rechecking the latest state until a condition holds. Assertions then
 * read the state history, the local database and what the server recorded.
 */
package com.vallelix.viewmodel

import android.app.DownloadManager
import android.os.Looper
import androidx.lifecycle.*
import com.vallelix.dagger.AppGraph
import com.vallelix.module.data.model.api.response.*
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.stubs.apiserver.InitialData
import com.vallelix.testing.ServerFixture
import com.vallelix.ui.navigation.*
import com.vallelix.viewmodel.comments.CommentsListResult.ComposeComment
import com.vallelix.viewmodel.comments.CommentsListState
import com.vallelix.viewmodel.comments.CommentsListState.SnackbarType.*
import com.vallelix.viewmodel.comments.CommentsListViewModel
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed.UserAnonymized
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Date
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A task's comments through the factory's view model, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommentsListViewModelTest : LifecycleOwner {
    private val bob = UserResponse("u2", "Bob")
    private val task = MessageResponse("t1", "task", title = "Fix", embedded = MessageResponse.Embedded(bob))
    // c1 newest; 11 make two pages
    private val comments = (1..11).map {
        // created is 100_000 - it, so c1 gets 99,999 and c11 gets 99,989. The first page then
        // shows ten comments and leaves one for loadMore.
        MessageResponse("c$it", "comment", body = "b$it", parentEid = "t1", created = Date(100_000L - it), embedded = MessageResponse.Embedded(bob))
    }
    private val fixture = ServerFixture(responseGson().toJson(InitialData(
        users = listOf(UserResponse("u1"), bob, UserResponse("u3", userState = "anonymized")), messages = listOf(task) + comments, activeUserEid = "u1"
    )))
    /**
     * Schedulers.trampoline() and Dispatchers.Unconfined run Rx and coroutine work on the thread
     * that starts it.
     */
    private val graph = AppGraph(RuntimeEnvironment.getApplication(), fixture.environment, Schedulers.trampoline(), Dispatchers.Unconfined)
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    private val states = mutableListOf<CommentsListState>()
    private val state get() = states.last()
    /** Per state, the one-shot value it brought. */
    private val events = mutableListOf<Any?>()
    /**
     * Takes the latest non-null entry, so later states that carry no one-shot do not hide the last
     * one.
     */
    private val event get() = events.lastOrNull { it != null }
    private lateinit var vm: CommentsListViewModel

    override fun getLifecycle() = registry

    /** Delivers states until the latest passes [check] (API answers come on OkHttp threads). */
    private fun await(check: CommentsListState.() -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The isEmpty check comes first because `state` calls states.last(), which throws on an
        // empty list.
        while (states.isEmpty() || !state.check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            // Observers get their values only when the Robolectric main looper runs the posted
            // work.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Before
    fun setUp() {
        // The network id and the task are stored locally before the view model is created.
        graph.sharedStorageUtils.networkEid = "n1"
        graph.dbHandler.addNetwork(NetworkResponse("n1"))
        graph.dbHandler.addMessage(task)
        vm = graph.viewModelFactory.create(CommentsListViewModel::class.java)
        vm.observeUiState(this) {
            states += it
            // Appends exactly one entry per state, null when none of the four one-shots yields a
            // value for this owner. That alignment is what lets the test compare indexes across
            // the two lists.
            events += listOf(it.error, it.navigateTo, it.showSnackbar, it.openCompose).firstNotNullOfOrNull { o -> o.get(this) }
        }
    }

    @After
    fun tearDown() = fixture.close()

    private fun load() {
        vm.subscribe("t1")
        vm.loadData("n1", "t1")
        // Waits for loading to finish with a further page still available.
        await { !isLoading && hasMore }
    }

    @Test
    fun subscribeAndLoad() {
        load()
        // distinct collapses repeated pairs. The flags go from idle, to loading, to loading with
        // more, to loaded with more.
        assertEquals(listOf(false to false, true to false, true to true, false to true), states.map { it.isLoading to it.hasMore }.distinct())
        assertEquals(10, state.comments.size)
        // The offset 10 is the number of comments already shown.
        vm.loadMore("n1", "t1", 10)
        await { !hasMore }
        assertEquals(11, state.comments.size)
        // A parent unknown to the server: LoadingFailed, then Error
        graph.dbHandler.addMessage(task.copy(eid = "x"))
        vm.subscribe("x")
        vm.loadData("n1", "x")
        await { event is ApiError && !isLoading }
        assertEquals(ApiError.Code.NOT_FOUND, (event as ApiError).code)
        // The first state marked isLoadingFailed comes before the state whose one-shot is the
        // NOT_FOUND error.
        assertTrue(states.indexOfFirst { it.isLoadingFailed } in 0 until events.indexOf(event))
    }

    @Test
    fun likeDeleteExpandTranslate() {
        load()
        // Two comments at a time: the second request lets the first finish
        vm.toggleLike("n1", "c1", true)
        vm.toggleLike("n1", "c5", true)
        vm.delete("n1", "c2")
        vm.delete("n1", "c6")
        vm.expand("c3")
        vm.translate("n1", "c4", "t1")
        vm.translate("n1", "c7", "t1")
        // Of the ten comments shown, c2 and c6 are deleted, which leaves 8. Both translations must
        // arrive and both likes must reach the local database.
        await { comments.size == 8 && translations.size == 2 && listOf("c1", "c5").all { graph.dbHandler.getMessage(it)!!.isLiked } }
        // Each deleted comment is gone from the server's messages and from the shown list.
        assertFalse(listOf("c2", "c6").any { eid -> eid in fixture.server.messages || state.comments.any { it.eid == eid } })
        assertEquals(setOf("c3"), state.expandedComments)
        // The server answers a translation with the body prefixed by "[en] ".
        assertEquals(listOf("[en] b4", "[en] b7"), listOf("c4", "c7").map { state.translations[it]?.body })
        vm.removeTranslation("c4")
        vm.removeTranslation("c7")
        await { translations.isEmpty() }
        // Liking an unknown comment produces an ApiError one-shot.
        vm.toggleLike("n1", "gone", true)
        await { event is ApiError }
    }

    @Test
    fun reportNavigateDownloadCompose() {
        // Reports, navigation and downloads need no loaded comment list.
        vm.reportMessage("n1", "c1")
        await { event == MESSAGE_REPORTED }
        vm.reportUser("n1", "u2")
        await { event == USER_REPORTED }
        assertEquals(setOf("c1") to setOf("u2"), fixture.server.reportedMessages to fixture.server.reportedUsers)
        vm.navigateToAuthor("n1", "u2")
        await { event == NavigateToUser("u2") }
        vm.navigateToAuthor("n1", "u3")
        // u3 is seeded with userState "anonymized", so navigating to that author fails with
        // UserAnonymized.
        await { event == NavigateToUserFailed(UserAnonymized) }
        // Links under the fixture's base URL map to in-app destinations. A /groups/ path becomes
        // group navigation, and the /files/ link on the next call starts a download.
        vm.handleUrlClick("${fixture.baseUrl}networks/n1/groups/g1")
        await { event == NavigateToGroup("g1") }
        vm.handleUrlClick("${fixture.baseUrl}files/f1")
        await { event == DOWNLOAD_STARTED }
        vm.downloadFile("${fixture.baseUrl}files/f2", "f2.pdf", "application/pdf", "n1")
        vm.downloadFile(null, "none", null, "n1")
        // Two requests: f1 from the file link and f2. The call with a null URL queues nothing.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)).requestCount)
        vm.openCompose("t1", "c1")
        // The compose title is built from the task's title "Fix", and the comment c1 is passed
        // along.
        await { event == ComposeComment("Comment on Fix", "c1") }
    }
}
