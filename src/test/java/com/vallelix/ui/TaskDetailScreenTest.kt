/*
 * Exercises the task detail screen against a seeded server. t1 is the user's own task, with a link
 * in its body, an image and a file attachment, and one comment. t2 is a split task assigned to
 * group g1, with one of three assignees done. Each test opens a task through the nav controller
 * and waits until a known text shows. It then taps views or menu items and checks the resulting
 * intent, the current destination or the server's stored messages. started() waits for an intent
 * and consumes it, so consecutive checks each see their own launch.
 */
package com.vallelix.ui

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.sun.net.httpserver.HttpServer
import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.user.list.UserListActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.api.request.UpdateTaskRequest
import com.vallelix.testing.AppRun
import com.vallelix.ui.activities.GroupActivity
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import nl.vallelix.candid.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskDetailScreenTest {
    /**
     * Tracking is enabled on network n1, which the first test relies on when it looks for the
     * logged event.
     */
    private val run = AppRun("""{"activeUserEid":"u1","networks":[{"eid":"n1","features":{"trackingUsersEnabled":true}}],
        "users":[{"eid":"u1","fullName":"Ann"},{"eid":"u2","fullName":"Bob"}],"groups":[{"eid":"g1","members":["u1"]}],"messages":[
        {"eid":"t1","type":"task","title":"Mine","body":"See https://example.com/doc","permissions":"change_task_status,edit,delete",
         "created":"2024-03-04T05:06:07.000Z","dueDate":"2030-01-02T10:00:00.000Z",
         "attachments":[{"eid":"a1","type":"image","name":"a.png","url":"https://example.com/a.png"},
                        {"eid":"f1","type":"file","name":"plan.pdf","url":"https://example.com/plan.pdf"}],
         "embedded":{"author":{"eid":"u1","fullName":"Ann"},"recipients":[{"eid":"u2","type":"user","name":"Bob"}]}},
        {"eid":"c1","type":"comment","parentEid":"t1","body":"First comment","embedded":{"author":{"eid":"u2","fullName":"Bob"}}},
        {"eid":"t2","type":"task","title":"Split","taskType":"split","numAssignees":3,"numCompleted":1,"isCompleted":true,
         "embedded":{"author":{"eid":"u2"},"completedBy":{"eid":"u2","fullName":"Bob"},"recipients":[{"eid":"g1","type":"group","name":"Team"}]}}]}""")

    @After
    fun tearDown() = run.close()

    /**
     * Navigates straight to the detail destination with the task eid, then waits until shows
     * appears, because the task loads asynchronously.
     */
    private fun open(taskEid: String, shows: String) {
        run.open(R.id.taskDetail, "taskEid" to taskEid)
        run.await { run.find(shows) != null }
    }

    /**
     * Polls until an activity start is recorded, then takes it off the queue.
     */
    private fun started(): Intent {
        run.await { shadowOf(run.activity).peekNextStartedActivity() != null }
        return shadowOf(run.activity).nextStartedActivity
    }

    @Test
    fun theTaskShowsAndItsStatusToggleCompletesItAndIsLogged() {
        val tracked = LinkedBlockingQueue<String>()
        // A local HTTP server on a free port collects every body posted under /track/ and answers
        // 200 with the one-byte body 1.
        val analytics = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/track/") { exchange ->
                tracked += exchange.requestBody.readBytes().decodeToString()
                exchange.sendResponseHeaders(200, 1)
                exchange.responseBody.use { it.write('1'.code) }
            }
            start()
        }
        open("t1", "First comment")
        // The unchecked box shows t1 as open. The author, assignee, both attachments and the
        // comment must all be visible.
        listOf("[ ] Mine", "Ann", "Bob", "a.png", "plan.pdf", "First comment").forEach { assertTrue(it, run.shown().contains(it)) }
        assertTrue(run.find("See https://example.com/doc")!!.isShown)

        run.activity.findViewById<TextView>(R.id.taskStatusCheckBox)!!.performClick()
        // The server must record completion before analytics are flushed.
        run.await { run.fixture.server.messages.getValue("t1").isCompleted }
        // Points the analytics client at the local server and flushes, so queued events are posted
        // now.
        MixpanelAPI.getInstance(run.activity, "development", true).apply { setServerURL("http://127.0.0.1:${analytics.address.port}") }.flush()
        // Each body is URL-encoded form data whose data field is Base64 JSON. The sequence takes
        // bodies until one decodes to text naming the check-a-task event. If poll returns null
        // after 20 s, the sequence ends and any() yields false.
        assertTrue(generateSequence { tracked.poll(20, TimeUnit.SECONDS) }.any { URLDecoder.decode(it, "UTF-8").let { sent ->
            String(Base64.getDecoder().decode(sent.substringAfter("data=").substringBefore('&'))).contains("[TM] Check a task") } })
        analytics.stop(0)

        // Changed on the server behind the app's back: pull to refresh shows it.
        runBlocking { run.fixture.api.create<TaskService>().updateTask("n1", "t1", UpdateTaskRequest("task", null, "Renamed", emptyList(), "")) }
        val refresh = run.activity.findViewById<SwipeRefreshLayout>(R.id.pullToRefreshLayout)!!
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Passes only once the server's new title shows and the spinner has stopped.
        run.await { run.find("Renamed") != null && !refresh.isRefreshing }
    }

    @Test
    fun theOptionsHandEditToTheHostAndDeleteLeavesTheScreen() {
        open("t2", "Split")
        // t2 grants no permissions, so its options item is hidden.
        assertFalse(run.menuItem(R.id.action_options)!!.isVisible)
        // Pops the detail screen so the next open starts from a fresh screen.
        run.navController.popBackStack()
        open("t1", "Mine")
        assertTrue(run.menuItem(R.id.action_options)!!.isVisible)
        run.clickMenuItem(R.id.action_options)
        // Item 0 is edit, which navigates to the edit destination.
        run.answerDialog(0)
        assertEquals(R.id.taskEdit, run.destination)
        run.navController.popBackStack()
        // After returning, waits for the menu to be rebuilt before opening it again.
        run.await { run.menuItem(R.id.action_options)?.isVisible == true }

        run.clickMenuItem(R.id.action_options)
        // Item 2 is delete. OK confirms it, the server drops t1, and the screen returns to the
        // task list.
        run.answerDialog(2)
        run.answerDialog()
        run.await { "t1" !in run.fixture.server.messages && run.destination == R.id.tasksList }
    }

    @Test
    fun assigneeSplitAssigneesAndCompleterOpenTheirScreens() {
        open("t1", "Mine")
        run.view(R.id.assigneeClickContainer).performClick()
        // A single user assignee opens the user screen with that user's eid.
        started().let { assertEquals(listOf(UserActivity::class.java.name, "u2"), listOf(it.component?.className, it.getStringExtra("userEid"))) }

        run.navController.popBackStack()
        open("t2", "Split")
        run.view(R.id.assigneeClickContainer).performClick()
        // A group recipient opens the group screen instead.
        started().let { assertEquals(listOf(GroupActivity::class.java.name, "g1"), listOf(it.component?.className, it.getStringExtra("groupEid"))) }
        run.view(R.id.assigneesClickContainer).performClick()
        started().let {
            assertEquals(UserListActivity::class.java.name, it.component?.className)
            // From the split task, numCompleted 1 and numAssignees 3 give 1 completed and 3 − 1 =
            // 2 not completed.
            assertEquals(listOf(1, 2), listOf(it.getIntExtra("completedByCount", -1), it.getIntExtra("notCompletedByCount", -1)))
        }
        run.view(R.id.completedByClickContainer).performClick()
        // The completer row opens that user's screen.
        assertEquals("u2", started().getStringExtra("userEid"))
    }

    @Test
    fun attachmentsOpenImagesOrDownloadAndBodyLinksNavigate() {
        open("t1", "a.png")
        // An image attachment opens the fullscreen viewer with its URL.
        run.find("a.png")!!.performClick()
        started().let {
            assertEquals(FullscreenImageActivity::class.java.name, it.component?.className)
            assertEquals(listOf("https://example.com/a.png"), it.getStringArrayExtra("imageUrls")?.toList())
        }
        run.find("plan.pdf")!!.performClick()
        // A file attachment starts a download and shows the download-started text.
        run.await { run.find(run.activity.getString(R.string.DOWNLOAD_STARTED)) != null }

        val body = run.activity.findViewById<TextView>(R.id.messageBodyText)!!
        (body.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(body) }
        assertEquals("https://example.com/doc", started().dataString)
    }

    @Test
    fun aWrittenCommentIsSentAndListed() {
        open("t1", "First comment")
        run.activity.findViewById<EditText>(R.id.commentEditText)!!.setText("Second comment")
        run.view(R.id.sendButton).performClick()
        // Passes only when the comment is both listed on screen and stored on the server as a
        // child of t1.
        run.await { run.find("Second comment") != null && run.fixture.server.messages.values.any { it.parentEid == "t1" && it.body == "Second comment" } }
    }
}
