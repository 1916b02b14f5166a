/*
 * Runs TaskDetailViewModel under Robolectric against the fixture's server, which is seeded with
 * one split task, t1. The view model is built through AppGraph with Rx and coroutine work run on
 * the calling thread, and every emitted state is recorded in order. state() reads the latest state
 * after flushing the main looper, while await polls until the fetch's result has arrived. The
 * tests check how the fetched task maps into the state, status toggling, delete success and
 * failure, and what tapping an image or a file does.
 */
package com.vallelix.viewmodel

import android.app.DownloadManager
import android.os.Looper.getMainLooper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.vallelix.dagger.AppGraph
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.storage.repository.task.TaskRepository.TasksCollectionType.MY_TASKS
import com.vallelix.testing.ServerFixture
import com.vallelix.viewmodel.tasks.TaskDetailState
import com.vallelix.viewmodel.tasks.TaskDetailState.SnackbarType.DOWNLOAD_STARTED
import com.vallelix.viewmodel.tasks.TaskDetailViewModel
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskDetailViewModelTest {
    /**
     * The attachment urls in the seed are built from this prefix, and the expected image urls in
     * the attachment test are too, so both change together.
     */
    private val url = "http://127.0.0.1/"
    /**
     * The expectations in the first test come from these fields: 3 assignees with 1 completed
     * gives "1 of 3 completed", completedByCount 1 and notCompletedByCount 2, and the group
     * recipient gives assignedToGroupEid g1 with no user eid. The attachments are ordered image,
     * file, image, and the third test destructures them in that order.
     */
    private val fixture = ServerFixture("""{"activeUserEid":"u1","users":[{"eid":"u1","fullName":"Ann"}],"messages":[{"eid":"t1",
      "type":"task","title":"Report","permissions":"delete,edit,change_task_status","taskType":"split","numAssignees":3,
      "numCompleted":1,"isCompleted":true,"dueDate":"2030-01-02T03:04:05.000Z","embedded":{"author":{"eid":"u1"},
      "completedBy":{"eid":"u2","fullName":"Bob"},"recipients":[{"eid":"g1","type":"group","name":"Team"}]},"attachments":[
      {"eid":"a1","type":"image","name":"a.png","url":"${url}a"},{"eid":"f1","type":"file","name":"b.pdf","url":"${url}b"},
      {"eid":"a2","type":"image","name":"c.png","url":"${url}c"}]}]}""")
    /**
     * With trampoline and Unconfined, local Rx and coroutine work finishes before the calling
     * method returns, so only replies from other threads need polling.
     */
    private val graph = AppGraph(RuntimeEnvironment.getApplication(), fixture.environment, Schedulers.trampoline(), Dispatchers.Unconfined)
    private val states = mutableListOf<TaskDetailState>()
    /**
     * The registry is RESUMED from construction, so an observer tied to this owner is active
     * without a lifecycle having to be driven.
     */
    private val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle() = registry
    }
    /**
     * The setup runs on first access, which lets a test store data (as the first test does) before
     * the view model is built and loadData runs. The network eid and active user are set before
     * the factory call so that they are in place when the view model starts.
     */
    private val viewModel by lazy {
        graph.sharedStorageUtils.networkEid = "n1"
        graph.dbHandler.setActiveProfileUser(UserResponse("u1", "Ann"))
        graph.viewModelFactory.create(TaskDetailViewModel::class.java).apply {
            observeUiState(owner) { states += it }
            loadData("t1")
        }
    }

    /**
     * also returns the same mutable list, so last() is read only after the looper is idled. It
     * throws if no state was ever emitted.
     */
    private fun state() = states.also { shadowOf(getMainLooper()).idle() }.last()

    /** The first state that passes check, waiting for the fetch (Retrofit answers on its own thread). */
    private fun await(check: (TaskDetailState) -> Boolean): TaskDetailState {
        val end = System.currentTimeMillis() + 10_000
        // Each round flushes the main looper, so results posted back to the main thread reach
        // states. The loop gives up with "timed out" after 10 seconds.
        while (states.none(check)) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            shadowOf(getMainLooper()).idle()
        }
        // This returns the earliest matching state, not the latest one.
        return states.first(check)
    }

    @After fun tearDown() = fixture.close()

    @Test
    fun loadsTaskOverTheListCopyAndTogglesStatus() {
        // A list copy titled "Old" is cached before the view model exists. Waiting for "Report"
        // below shows that the fetched task replaces it.
        graph.taskRepository.saveMultiple("n1", listOf(MessageResponse("t1", "task", title = "Old")), MY_TASKS)
        viewModel.fetchData("t1")
        val task = await { it.task?.title == "Report" }.task!!
        assertEquals(
            listOf("Report", "g1", null, "Team", "u2", "Bob", "1 of 3 completed", 1, 2, true, true, true, true, true),
            with(task) {
                listOf(title, assignedToGroupEid, assignedToUserEid, assignedToLabel, completedByEid, completedByLabel,
                    completedByMultipleLabel, completedByCount, notCompletedByCount, isShowSplitTask, isCompleted,
                    canEditTask, canDuplicateTask, canDeleteTask)
            }
        )
        // The expected due date is the server's parsed value rather than a literal, so the result
        // does not depend on the test machine's time zone.
        assertEquals(fixture.server.messages.getValue("t1").dueDate, task.dueDate)

        // No polling here: both the state and the server's copy are expected to be updated once
        // updateTaskStatus returns and the looper is idled.
        viewModel.updateTaskStatus("t1", false)
        assertEquals(false, state().task!!.isCompleted)
        assertEquals(false, fixture.server.messages.getValue("t1").isCompleted)
    }

    @Test
    fun deleteGivesTaskDeletedOrTheError() {
        // Every DELETE request is refused with status 500 until the map is cleared below.
        fixture.server.refused["DELETE"] = 500
        viewModel.deleteTask("n1", "t1")
        assertNotNull(state().error.get(this))

        fixture.server.refused.clear()
        viewModel.deleteTask("n1", "t1")
        assertNotNull(state().taskDeleted.get(this))
        // On success the server drops t1, so the lookup gives null.
        assertEquals(null, fixture.server.messages["t1"])
    }

    @Test
    fun imageOpensTheImagesScreenAndFileStartsADownload() {
        viewModel.fetchData("t1")
        val (_, file, secondImage) = await { it.task?.attachments?.size == 3 }.task!!.attachments
        // A late task write may emit a newer state after the event's, so every state since the tap counts.
        var from = states.size
        // The first argument is the tapped image's position among the images only. The file is
        // left out, so c.png is index 1 and the lists hold just a and c.
        viewModel.onFileClicked(secondImage)
        assertEquals(
            TaskDetailState.ImagesScreenArgs(1, listOf("${url}a", "${url}c"), listOf("a.png", "c.png")),
            state().let { states.drop(from).firstNotNullOfOrNull { it.openImagesScreen.get(this) } }
        )

        from = states.size
        viewModel.onFileClicked(file)
        assertEquals(DOWNLOAD_STARTED, state().let { states.drop(from).firstNotNullOfOrNull { it.showSnackbar.get(this) } })
        val downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)
        // Robolectric's shadow DownloadManager counts enqueued requests, so this checks that the
        // file tap queued exactly one download.
        assertEquals(1, shadowOf(downloads).requestCount)
    }
}
