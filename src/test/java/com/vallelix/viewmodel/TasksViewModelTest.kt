/*
 * Runs TasksViewModel under Robolectric against the fixture's server and an MQTT broker that
 * carries pushed task events. The test class itself is the lifecycle owner. setUp stores the
 * network, account and active user, builds the view model and fetches both collections. It then
 * waits until my tasks hold t1 alone and other tasks hold t3. Helpers reduce each list to item
 * eids, or to the form url for a feedback item, so the tests can compare plain lists while calling
 * view model methods, publishing events or changing stored data.
 */
package com.vallelix.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.vallelix.dagger.AppGraph
import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.stubs.bus.TestBroker
import com.vallelix.testing.ServerFixture
import com.vallelix.ui.models.TaskUiModel.TaskFeedbackUiModel
import com.vallelix.ui.models.TaskUiModel.TaskItemUiModel
import com.vallelix.viewmodel.tasks.TasksState
import com.vallelix.viewmodel.tasks.TasksViewModel
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TasksViewModelTest : LifecycleOwner {
    /**
     * The broker starts before the fixture, which is given it, and tearDown stops it only after
     * the fixture is closed.
     */
    private val broker = TestBroker.start()
    private val fixture = ServerFixture("""{"activeUserEid":"u1","users":[{"eid":"u1"}],
        "groups":[{"eid":"g1","members":["u1"]}],"messages":[
        {"eid":"t1","type":"task","permissions":"change_task_status","attachments":[{"eid":"a"}],
         "embedded":{"author":{"eid":"u2","fullName":"Bob","avatarUrl":"b.png"},"recipients":[{"eid":"u1","type":"user"}]}},
        {"eid":"t2","type":"task","isCompleted":true,"embedded":{"recipients":[{"eid":"g1","type":"group"}]}},
        {"eid":"t3","type":"task","permissions":"delete","taskType":"split","numAssignees":5,"numCompleted":2,
         "embedded":{"author":{"eid":"u1"},"recipients":[{"eid":"u2","type":"user","name":"Bob","thumbnailUrl":"b.png"}]}}]}""",
        broker)
    private val graph = AppGraph(RuntimeEnvironment.getApplication(), fixture.environment, Schedulers.trampoline(), Dispatchers.Unconfined)
    /**
     * The feedback feature is on and a form url is set. setUp stores a copy without features, so
     * no feedback item appears until the first test stores this full network.
     */
    private val network = NetworkResponse("n1", features = FeaturesResponse(taskManagementFeedback = true), taskFeedbackFormUrl = "http://f/")
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    private val states = mutableListOf<TasksState>()
    private lateinit var vm: TasksViewModel

    override fun getLifecycle() = registry

    /**
     * This throws while states is empty, which is why await checks emptiness before calling check.
     */
    private val state get() = states.last()
    private fun my() = ids(state.myTasksState)
    private fun other() = ids(state.otherTasksState)
    /**
     * Any item that is neither a task item nor a feedback item fails the cast.
     */
    private fun ids(list: TasksState.TasksCollectionState) = list.tasks.map { (it as? TaskItemUiModel)?.eid ?: "${(it as TaskFeedbackUiModel).feedbackUrl}" }

    private fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Unlike the detail test's await, check reads the current state each round and nothing is
        // returned. The looper is idled every 5 ms, with a 10 second limit.
        while (states.isEmpty() || !check()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(5)
            ShadowLooper.idleMainLooper()
        }
    }

    @Before
    fun setUp() {
        // accountId is the value the last test clears to provoke the error.
        graph.sharedStorageUtils.apply { networkEid = "n1"; accountId = "u1" }
        graph.dbHandler.setActiveProfileUser(UserResponse("u1"))
        graph.dbHandler.addNetwork(network.copy(features = null))
        vm = graph.viewModelFactory.create(TasksViewModel::class.java)
        vm.observeUiState(this) { states += it }
        vm.loadData()
        vm.fetchMyTasksData()
        vm.fetchOtherTasksData()
        // t2 is missing from my tasks here because it is completed, and completed tasks stay
        // hidden until showCompletedTasks is called.
        await { my() == listOf("t1") && other() == listOf("t3") }
    }

    @After
    fun tearDown() {
        fixture.close()
        TestBroker.stop()
    }

    @Test
    fun subscribeMapsTasksCompletedAndFeedback() {
        // From t1's seed: the author Bob with avatar b.png gives the label and avatar, the
        // change_task_status permission allows status changes, and the single attachment sets
        // hasAttachments.
        assertEquals(listOf("Created by Bob", true, true, "b.png", false), with(state.myTasksState.tasks[0] as TaskItemUiModel) {
            listOf(assignmentLabel, isAllowedToChangeStatus, hasAttachments, assigneeAvatarUrl, showMoreIcon)
        })
        // From t3's seed: the split type with 5 assignees and 2 completed gives "2 of 5 completed"
        // and the split icon, the recipient Bob's thumbnail is the avatar, and the delete
        // permission makes the task deletable.
        assertEquals(listOf("Split between Bob", "2 of 5 completed", true, "b.png", true), with(state.otherTasksState.tasks[0] as TaskItemUiModel) {
            listOf(assignmentLabel, completedByLabel, showSplitIcon, assigneeAvatarUrl, canBeDeleted)
        })

        vm.showCompletedTasks()
        await { my() == listOf("t1", "t2") }
        vm.hideCompletedTasks()
        await { my() == listOf("t1") }

        graph.dbHandler.addNetwork(network)
        // Storing the full network puts the feedback item, shown by its form url, ahead of t1.
        // Without a url it goes away again, even though the feature flag is still on.
        await { my() == listOf("http://f/", "t1") }
        graph.dbHandler.addNetwork(network.copy(taskFeedbackFormUrl = null))
        await { my() == listOf("t1") }
    }

    @Test
    fun statusUpdateRefusalIsReportedAndRolledBack() {
        // Only completing t1 is refused, and other requests still pass.
        fixture.server.refused["POST .+/t1/complete"] = 500
        vm.updateTaskStatus("t1", true)
        await { state.error.get(this) != null }
        // After the refusal, t1 must be listed as ongoing again.
        await { my() == listOf("t1") }

        fixture.server.refused.clear()
        vm.updateTaskStatus("t1", true)
        // Once completion succeeds, t1 leaves my tasks because completed tasks are hidden.
        await { fixture.server.messages.getValue("t1").isCompleted && my().isEmpty() }
    }

    @Test
    fun deleteRefreshAndNewTasksNotice() {
        vm.deleteMyTask("t1")
        vm.deleteOtherTask("t3")
        await { my().isEmpty() && other().isEmpty() }
        assertEquals(setOf("t2"), fixture.server.messages.keys)

        // The states are cleared so that the check below sees only the states from this reload.
        states.clear()
        vm.refreshMyTasksData()
        vm.fetchOtherTasksData()
        await { !state.myTasksState.isRefreshing && !state.otherTasksState.isLoading }
        // This shows the two flags are separate: refreshing my tasks sets isRefreshing alone,
        // while fetching other tasks sets isLoading alone, at the same time in one state.
        assertTrue(states.any { it.myTasksState.run { isRefreshing && !isLoading } && it.otherTasksState.run { isLoading && !isRefreshing } })

        // Each pushed task brings its own notice
        val client = MqttClient(broker, "p", MemoryPersistence()).apply { connect() }
        for (eid in listOf("t9", "t10")) {
            // The topic ends in the account eid u1 set in setUp. QoS 1 asks the broker to deliver
            // each event at least once, and the loop waits for a notice after each publish.
            client.publish("tasks:u1", """{"event":"CREATED","taskEid":"$eid"}""".toByteArray(), 1, false)
            await { state.newTasksAvailable.get(this) != null }
        }
        client.disconnect()
    }

    @Test
    fun aMissingAccountIsReportedWhileTheTasksStillShow() {
        // The account eid is cleared before a second view model is built. States are cleared so
        // that the wait only passes on states emitted from now on.
        graph.sharedStorageUtils.accountId = null
        states.clear()
        graph.viewModelFactory.create(TasksViewModel::class.java).apply {
            observeUiState(this@TasksViewModelTest) { states += it }
            loadData()
        }
        // Only loadData runs on this view model. The wait needs the list to show t1 while the
        // error holds a NullPointerException.
        await { my() == listOf("t1") && state.error.get(this) is NullPointerException }
    }
}
