/*
 * Drives the app's screens end to end under Robolectric. AppRun seeds a local API server with one
 * network, two users and two tasks, then launches MainActivity. The tests tap views, menus and
 * dialogs, then poll with await until both the screen text and the server's stored messages
 * reflect the action. Putting an entry in the server's refused map makes matching requests fail
 * with the given status, which drives the error paths; clearing it restores normal answers.
 * Started activities are read from Robolectric's shadow of the activity, so link and media taps
 * are checked by the intent they produce.
 */
package com.vallelix.ui

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.testing.AppRun
import com.vallelix.ui.activities.VideoActivity
import nl.vallelix.candid.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.wordpress.aztec.AztecText

@RunWith(RobolectricTestRunner::class)
class AppScreensTest {
    private lateinit var run: AppRun

    /**
     * The default fragment gives a custom support URL and turns on announcements and task
     * management; tests pass "features":{} to see the fallbacks. It is spliced into the network
     * object, so it must be JSON members without braces.
     */
    private fun start(network: String = """"customSupportUrl":"https://help.example/","features":{"featureAnnouncementsEnabled":true,"taskManagement":true}""") {
        // t1 is authored by Bob and assigned to the active user u1 and lands in the my-tasks list;
        // t2 goes the other way, grants only delete, and lands in the other list.
        run = AppRun("""{"activeUserEid":"u1","networks":[{"eid":"n1","name":"Net",$network}],
            "users":[{"eid":"u1","fullName":"Ann"},{"eid":"u2","fullName":"Bob"}],"messages":[
            {"eid":"t1","type":"task","title":"Mine","permissions":"change_task_status,edit,delete",
             "embedded":{"author":{"eid":"u2","fullName":"Bob"},"recipients":[{"eid":"u1","type":"user"}]}},
            {"eid":"t2","type":"task","title":"Theirs","permissions":"delete",
             "embedded":{"author":{"eid":"u1"},"recipients":[{"eid":"u2","type":"user"}]}}],
            "pages":{"n1":{"title":"Welcome","body":"<p>Hi <a href=\"https://example.com/x\">link</a>
             <img src=\"https://example.com/a.png\"> <video src=\"https://example.com/v/clip.mp4/\"></video></p>"}}}""")
        // Every test starts from a loaded list showing both tasks.
        run.await { run.find("Mine") != null && run.find("Theirs") != null }
    }

    @After
    fun tearDown() = run.close()

    /**
     * Takes the next started intent off the queue, so each call reads a new one.
     */
    private fun started(): Intent = shadowOf(run.activity).nextStartedActivity

    @Test
    fun tasksListCompletesHidesShowsDeletesAndOpensTheTask() {
        start()
        val checkBox = { run.activity.findViewById<RecyclerView>(R.id.myTasksRecyclerView)!!.getChildAt(0).findViewById<CheckBox>(R.id.completedCheckBox)!! }
        // The key is a regex, so the complete call for t1 fails with 500 and the tap must be
        // rolled back.
        run.fixture.server.refused["POST /networks/.+/tasks/t1/complete"] = 500
        checkBox().performClick()
        Thread.sleep(1000) // the main looper waits, so the tap's and the rollback's states arrive as one
        run.await { ShadowToast.getTextOfLatestToast() == "HTTP 500 Internal Server Error" }
        // After the failed call the box is unchecked again and the server still holds t1 as not
        // completed.
        assertFalse(checkBox().isChecked)
        assertTrue(run.fixture.server.messages.getValue("t1").isCompleted != true)
        run.fixture.server.refused.clear()

        // With the refusal cleared the same tap succeeds and Mine leaves the list; the menu toggle
        // then brings completed tasks back into view.
        run.clickInRow(R.id.myTasksRecyclerView, 0, R.id.completedCheckBox)
        run.await { run.fixture.server.messages.getValue("t1").isCompleted == true && run.find("Mine") == null }
        shadowOf(run.activity).clickMenuItem(R.id.toggleCompletedTasks)
        run.await { run.find("Mine") != null }

        run.clickInRow(R.id.otherTasksRecyclerView, 0, R.id.taskMoreIcon)
        // t2 only grants delete, so item 0 of its options is delete; the second call presses OK on
        // the confirmation.
        run.answerDialog(0)
        run.answerDialog()
        run.await { "t2" !in run.fixture.server.messages && run.find("Theirs") == null }

        run.clickInRow(R.id.myTasksRecyclerView, 0, R.id.taskContainerLayout)
        // Tapping the row body navigates to the task detail destination.
        assertEquals(R.id.taskDetail, run.destination)
    }

    @Test
    fun withoutTaskManagementRowsShowTheirLabelsAndNoAvatar() {
        // An empty features object leaves task management off.
        start(""""features":{}""")
        assertTrue(run.shown().contains("Created by Bob"))
        // Without task management the row shows its author label and the assignee avatar stays
        // hidden.
        assertFalse(run.view(R.id.assigneeAvatar).isShown)
    }

    @Test
    fun aboutShowsVersionToastSupportNewFeaturesAndTitle() {
        start()
        run.open(R.id.aboutScreen)
        assertTrue(run.shown().contains("Version:  8.10.10"))
        assertEquals("About", run.activity.supportActionBar?.title)
        run.view(R.id.versionLayout).performLongClick()
        // A long press on the version row toasts the build code.
        assertEquals("v350", ShadowToast.getTextOfLatestToast())

        // The click sits inside await, so it is repeated on each loop until an intent has been
        // recorded.
        run.await { run.find("Contact support")!!.performClick(); shadowOf(run.activity).peekNextStartedActivity() != null }
        assertEquals("https://help.example/", started().dataString)
        run.find("New features")!!.performClick()
        run.idle()
        assertEquals(R.id.newFeatures, run.destination)
    }

    @Test
    fun aboutFallsBackToTheDefaultSupportUrlAndHidesNewFeatures() {
        start(""""features":{}""")
        run.open(R.id.aboutScreen)
        run.find("Contact support")!!.performClick()
        // Without a custom URL, the support link falls back to the app's string resource, and New
        // features is not shown.
        assertEquals(run.activity.getString(R.string.CONTACT_SUPPORT_URL), started().dataString)
        assertEquals(null, run.find("New features"))
    }

    @Test
    fun customPageShowsThePageAndOpensTappedImagesVideosAndLinks() {
        start()
        run.open(R.id.customPage, "pageEid" to "p1")
        val page = run.activity.findViewById<AztecText>(R.id.page)!!
        // The HTML renders as Hi link followed by the image and video, so startsWith checks the
        // text before them.
        run.await { run.activity.supportActionBar?.title == "Welcome" && page.text.startsWith("Hi link") }
        // Finds the clickable span whose covered text equals under and runs its click against the
        // editor.
        fun tap(under: String) {
            val text = page.text as Spanned
            text.getSpans(0, text.length, ClickableSpan::class.java)
                .first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == under }.onClick(page)
        }

        // The image is rendered as the object replacement character, so its span is found by that
        // character.
        tap("\uFFFC")
        run.await { shadowOf(run.activity).peekNextStartedActivity() != null }
        started().let {
            assertEquals(FullscreenImageActivity::class.java.name, it.component?.className)
            assertEquals(listOf("https://example.com/a.png"), it.getStringArrayExtra("imageUrls")?.toList())
        }
        // The video span covers the word video. The intent's file name is the URL's last path
        // segment, with the trailing slash dropped.
        tap("video")
        started().let {
            assertEquals(VideoActivity::class.java.name, it.component?.className)
            assertEquals("clip.mp4", it.getStringExtra("fileName"))
        }
        tap("link")
        // The link opens through a view intent whose data is the href.
        run.await { shadowOf(run.activity).peekNextStartedActivity() != null }
        assertEquals("https://example.com/x", started().dataString)
    }

    @Test
    fun taskEditSavesTheTaskAndDuplicateCreatesANewOne() {
        start()
        // t1 grants edit, so item 0 of its options opens the edit screen.
        run.clickInRow(R.id.myTasksRecyclerView, 0, R.id.taskMoreIcon)
        run.answerDialog(0)
        assertEquals(R.id.taskEdit, run.destination)
        run.activity.findViewById<EditText>(R.id.taskTitleEditText)!!.setText("Renamed")
        shadowOf(run.activity).clickMenuItem(R.id.action_save)
        // Saving writes the new title to the server and returns to the task list.
        run.await { run.fixture.server.messages.getValue("t1").title == "Renamed" && run.destination == R.id.tasksList }

        run.await { run.find("Renamed") != null }
        run.clickInRow(R.id.myTasksRecyclerView, 0, R.id.taskMoreIcon)
        // Item 1 duplicates the task into a new draft with the same title, and saving posts it, so
        // two messages end up titled Renamed.
        run.answerDialog(1)
        shadowOf(run.activity).clickMenuItem(R.id.action_save)
        run.await { run.fixture.server.messages.values.count { it.title == "Renamed" } == 2 }
        // No message other than t1 may have a type other than task, so the duplicate is created as
        // a task.
        assertFalse(run.fixture.server.messages.values.any { it.eid != "t1" && it.type != "task" })
    }
}
