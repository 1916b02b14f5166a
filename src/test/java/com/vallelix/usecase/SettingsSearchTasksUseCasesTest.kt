/*
 * Tests the use cases for push settings, search suggestions, task status and update, and lockout
 * against one ServerFixture built from data. Most use cases come from fixture.graph. The task use
 * cases are built directly on a TaskService and a TaskRepository that runs on
 * Dispatchers.Unconfined. Fields initialize in declaration order, so the fixture exists before the
 * graph members are read. tearDown closes the database before the fixture.
 */
package com.vallelix.usecase

import com.gojuno.koptional.None
import com.gojuno.koptional.Some
import com.vallelix.api.webservice.SearchService
import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.activitycontrol.LockoutState
import com.vallelix.feature.activitycontrol.LockoutState.PushState.ALLOWED
import com.vallelix.feature.activitycontrol.LockoutState.PushState.BLOCKED
import com.vallelix.module.data.model.api.response.DeviceResponse
import com.vallelix.module.data.model.api.response.FeaturesResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.SuggestionsResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.domain.DeviceModel
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.LocalizedGroupType
import com.vallelix.module.data.model.domain.NotificationItem.NEW_UPDATE_ON_TIMELINE
import com.vallelix.module.data.model.domain.NotificationModel
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.testing.ServerFixture
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SuggestionModel.*
import com.vallelix.usecase.search.GetSuggestionsUseCase
import io.reactivex.rxjava3.core.Single
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsSearchTasksUseCasesTest {
    /**
     * n1 lists EMAIL and MOBILE for timeline updates and n2 only EMAIL; m3 has no created time; t1
     * is a task with attachments a1 and a2.
     */
    private val data = """{"activeUserEid":"u1","users":[{"eid":"u1","fullName":"Alpha User","primaryEmail":"a@x"}],
      "settings":{"n1":{"notifications":{"NEW_TIMELINE_UPDATE":["EMAIL","MOBILE"]}},"n2":{"notifications":{"NEW_TIMELINE_UPDATE":["EMAIL"]}}},
      "groups":[{"eid":"g1","name":"Alpha pub","type":"public"},{"eid":"g2","name":"Alpha dept","type":"department"},
        {"eid":"g3","name":"Alpha unit","type":"business_unit"},{"eid":"g4","name":"Alpha club","type":"club"}],
      "messages":[{"eid":"m1","type":"news","title":"Alpha news","created":"2021-03-04T05:06:07.000Z"},
        {"eid":"m2","type":"event","title":"Alpha event","created":"2021-05-06T07:08:09.000Z"},{"eid":"m3","type":"poll","title":"Alpha poll"},
        {"eid":"t1","type":"task","title":"Old","attachments":[{"eid":"a1","type":"file","name":"a","url":"u"},{"eid":"a2","type":"file","name":"b","url":"v"}]}]}"""
    private val fixture = ServerFixture(data)
    private val db = fixture.db

    @After fun tearDown() { db.close(); fixture.close() }

    // Push notification settings

    private val devices = fixture.graph.deviceRepository
    private val devicesRx = fixture.graph.deviceRepositoryRx
    private val settings = fixture.graph.settingsRepository
    private val loadPush = fixture.graph.loadPushNotificationSettingsUseCase
    /**
     * Whether the single timeline-update push setting is enabled.
     */
    private fun pushOn() = settings.observePushNotifications(listOf(NEW_UPDATE_ON_TIMELINE)).blockingFirst().single().enabled

    @Test
    fun pushSettingsSaveDeviceAndTimelineSetting() {
        // The device must be stored locally before push settings can load.
        devices.addDevice(DeviceResponse("d1", DeviceResponse.PrivacyLevel.LOW))
        loadPush.execute("n1", "d1").blockingAwait()
        assertEquals(Some(DeviceModel("d1", DeviceResponse.PrivacyLevel.LOW)), devicesRx.observeDevice("d1").blockingFirst())
        // n1 lists MOBILE, so push is on.
        assertTrue(pushOn())
    }

    @Test
    fun pushIsOffUnlessMobileIsListed() {
        devices.addDevice(DeviceResponse("d1"))
        // Push is preset to on, so the false below shows the load overwrote it.
        settings.savePushNotifications(listOf(NotificationModel(NEW_UPDATE_ON_TIMELINE, true)))
        loadPush.execute("n2", "d1").blockingAwait() // EMAIL only
        assertEquals(false, pushOn())
        settings.savePushNotifications(listOf(NotificationModel(NEW_UPDATE_ON_TIMELINE, true)))
        // n3 has no settings on the server, which also turns push off.
        loadPush.execute("n3", "d1").blockingAwait() // no settings
        assertEquals(false, pushOn())
    }

    @Test
    fun pushFailsAndSavesNothingWithoutDeviceOrServer() {
        // With no stored device the load fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { loadPush.execute("n1", "d1").blockingAwait() }
        devices.addDevice(DeviceResponse("d1"))
        // Now the device exists, but the settings request fails.
        fixture.server.refused["GET /networks/.+/settings"] = 500
        assertThrows(Exception::class.java) { loadPush.execute("n1", "d1").blockingAwait() }
        // Nothing was written: no device came back from observeDevice and push stays off.
        assertEquals(None, devicesRx.observeDevice("d1").blockingFirst())
        assertEquals(false, pushOn())
    }

    // Search suggestions

    private fun suggestions(useCase: GetSuggestionsUseCase = fixture.graph.getSuggestionsUseCase) =
        fixture.graph.searchSuggestionsRepository.also { useCase.execute("n1", "alpha").blockingAwait() }
            .observeSuggestions("alpha").blockingFirst()

    @Test
    fun suggestionsAreMappedPerTypeAndStored() {
        // The network names departments "Team" and gives no name for business units.
        db.addNetwork(NetworkResponse("n1", groupTypeNames = mapOf("department" to "Team")))
        // Messages come first, then groups, then users; public maps to a basic group, and a
        // department to an organizational one with the network's name.
        assertEquals(listOf(
            NewsSuggestionModel("m1", "Alpha news", ZonedDateTime.parse("2021-03-04T05:06:07Z")),
            EventSuggestionModel("m2", "Alpha event", ZonedDateTime.parse("2021-05-06T07:08:09Z")),
            PollSuggestionModel("m3", "Alpha poll"),
            GroupSuggestionModel("g1", "Alpha pub", GenericGroup.Basic(GroupType.PUBLIC)),
            GroupSuggestionModel("g2", "Alpha dept", GenericGroup.Organizational(GroupType.DEPARTMENT, LocalizedGroupType("Team"))),
            GroupSuggestionModel("g3", "Alpha unit", null), // the network names no business unit
            GroupSuggestionModel("g4", "Alpha club", null), // unknown group type
            UserSuggestionModel("u1", "Alpha User", "a@x"),
        ), suggestions())
    }

    @Test
    fun unknownSuggestionTypesAreDropped() {
        // CHAT has no suggestion mapping and is dropped; POLL is kept.
        val json = """{"suggestions":[{"type":"CHAT","eid":"c1","text":"x"},{"type":"POLL","eid":"p1","text":"y"}]}"""
        // The search service returns this fixed response, so the server is not asked.
        val service = object : SearchService {
            override fun getSuggestions(networkEid: String, query: String, types: String) =
                Single.just(fixture.gson.fromJson(json, SuggestionsResponse::class.java))
        }
        assertEquals(listOf(PollSuggestionModel("p1", "y")), suggestions(GetSuggestionsUseCase(service, fixture.graph.searchSuggestionsRepository, fixture.graph.getGroupTypesUseCase)))
    }

    // Task status and task update

    private val tasks = fixture.api.create<TaskService>()
    /**
     * Unconfined runs the repository's work in the caller's coroutine.
     */
    private val taskRepository = TaskRepository(db, fixture.trigger, Dispatchers.Unconfined)
    private fun localTask() = db.getTask("n1", "t1")!!

    private fun taskStatus(): UpdateTaskStatusUseCase {
        db.setActiveProfileUser(UserResponse("u1"))
        // The task is stored in the "my_tasks" list, and u1 is set active so it can be recorded as
        // the one who completed it.
        db.setTasks("n1", listOf(MessageResponse(eid = "t1", type = "task")), "my_tasks")
        return UpdateTaskStatusUseCase(tasks, taskRepository, db)
    }

    @Test
    fun taskStatusIsSetLocallyAndOnServer() = runBlocking {
        taskStatus().execute("n1", "t1", completed = true)
        // The task is completed, completed by the active user u1, and has a completion time.
        assertEquals(listOf(true, "u1", true), localTask().let { listOf(it.isCompleted, it.embedded?.completedBy?.eid, it.completedAt != null) })
        assertTrue(fixture.server.messages.getValue("t1").isCompleted)
    }

    @Test
    fun taskStatusIsRevertedWhenServerRefuses() = runBlocking {
        val useCase = taskStatus()
        fixture.server.refused["POST /networks/n1/tasks/t1/complete"] = 500
        assertTrue(runCatching { useCase.execute("n1", "t1", completed = true) }.isFailure)
        // The refused request leaves the task incomplete both locally and on the server.
        assertEquals(listOf(false, false), listOf(localTask().isCompleted, fixture.server.messages.getValue("t1").isCompleted))
        fixture.server.refused.clear()
        useCase.execute("n1", "t1", completed = true)
        // With the task completed, reopening it is refused, and it stays completed locally.
        fixture.server.refused["POST /networks/n1/tasks/t1/ongoing"] = 500
        assertTrue(runCatching { useCase.execute("n1", "t1", completed = false) }.isFailure)
        assertTrue(localTask().isCompleted)
    }

    @Test
    fun taskUpdateSendsTitleDescriptionDueDateAndAttachments() = runBlocking {
        val useCase = UpdateTaskUseCase(tasks)
        val due = LocalDateTime.of(2030, 1, 2, 3, 4, 5)
        // Only a2 is kept of t1's two attachments.
        useCase.execute("n1", "t1", "New", listOf("a2"), due, "Desc")
        val task = fixture.server.messages.getValue("t1")
        // The due date reaches the server converted with the system default zone.
        assertEquals(listOf("New", "Desc", Date.from(due.atZone(ZoneId.systemDefault()).toInstant()), listOf("a2")),
            listOf(task.title, task.body, task.dueDate, task.attachments?.map { it.eid }))
        useCase.execute("n1", "t1", "New", emptyList(), null, "Desc")
        // A null due date clears the server's value.
        assertEquals(null, fixture.server.messages.getValue("t1").dueDate)
    }

    // Lockout

    private val lockout = fixture.graph.lockoutRepository
    private fun lockoutUseCase(): CheckIsUserLockedOutUseCase {
        // The network eid in shared storage selects which network's activity control applies.
        fixture.graph.sharedStorageUtils.networkEid = "n1"
        db.setActiveProfileUser(UserResponse("u1"))
        network(activityControl = true)
        return fixture.graph.checkIsUserLockedOutUseCase
    }
    /**
     * Replaces n1 with a network whose only set feature is the activity control flag.
     */
    private fun network(activityControl: Boolean) = db.addNetwork(NetworkResponse("n1", features = FeaturesResponse(activityControlEnabled = activityControl)))

    @Test
    fun lockedOutUserGetsModelWithNetworkAndUser() = runBlocking {
        // Statement not accepted and daily usage over.
        lockout.saveLockout(LockoutState(isStatementAccepted = false, dailyUsageOver = true, pushState = BLOCKED))
        assertEquals(LockoutModel(true, BLOCKED, "n1", "u1"), withTimeout(10_000) { lockoutUseCase().execute().first() })
    }

    @Test
    fun lockedOnlyWhenNotAcceptedOverUsageAndActivityControlOn() = runBlocking {
        val useCase = lockoutUseCase()
        // Unlimited, so the collector's send never suspends.
        val models = Channel<LockoutModel>(Channel.UNLIMITED)
        lockout.saveLockout(LockoutState(false, true, BLOCKED))
        val job = launch(Dispatchers.Unconfined) { useCase.execute().collect { models.send(it) } }
        // Each check waits up to ten seconds for the next model and compares lock state, push
        // state and user.
        suspend fun next() = withTimeout(10_000) { models.receive() }.let { listOf(it.isLockedOut, it.pushState, it.userEid) }
        // Locked only when the statement is not accepted, usage is over and activity control is
        // on; pushState is passed through as stored.
        assertEquals(listOf(true, BLOCKED, "u1"), next())
        lockout.saveLockout(LockoutState(true, true, BLOCKED)) // statement accepted
        assertEquals(listOf(false, BLOCKED, "u1"), next())
        lockout.saveLockout(LockoutState(false, false, ALLOWED)) // usage not over
        assertEquals(listOf(false, ALLOWED, "u1"), next())
        lockout.saveLockout(LockoutState(false, true, BLOCKED))
        assertEquals(listOf(true, BLOCKED, "u1"), next())
        network(activityControl = false)
        // Turning off activity control emits again and unlocks, with the same stored state.
        assertEquals(listOf(false, BLOCKED, "u1"), next())
        db.setActiveProfileUser(UserResponse("u2"))
        // Changing the active user emits again with the new user's eid.
        assertEquals(listOf(false, BLOCKED, "u2"), next())
        // Cancelled so that runBlocking does not wait for the endless collection.
        job.cancel()
    }
}
