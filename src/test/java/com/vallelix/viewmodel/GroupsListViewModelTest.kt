/*
 * Drives GroupsListViewModel through postAction against a ServerFixture built from inline JSON.
 * The data holds a business unit bu, its departments d1 and d2, an active user u1 in bu and d1, a
 * private group, and 21 public groups whose names start with "Alpha". Each view model from
 * viewModel() appends every state to `states`, plus each state's membership-change and error
 * one-shots to `events`. await idles the main looper until a check passes or ten seconds have
 * gone. The tests cover the unit and department lists, paged search with its loading flags and
 * errors, and join, request and leave with the busy set joiningGroups.
 */
package com.vallelix.viewmodel

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.vallelix.dagger.AppGraph
import com.vallelix.module.data.model.domain.GroupType
import com.vallelix.module.data.model.domain.GroupsCollectionType.MY_BUSINESS_UNITS
import com.vallelix.module.data.model.domain.GroupsCollectionType.MY_LOCAL_DEPARTMENTS
import com.vallelix.module.data.model.domain.GroupsCollectionType.SEARCH
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.testing.ServerFixture
import com.vallelix.viewmodel.groups.GroupsListAction
import com.vallelix.viewmodel.groups.GroupsListAction.JoinGroup
import com.vallelix.viewmodel.groups.GroupsListAction.LeaveGroup
import com.vallelix.viewmodel.groups.GroupsListAction.LoadData
import com.vallelix.viewmodel.groups.GroupsListAction.LoadMore
import com.vallelix.viewmodel.groups.GroupsListResult.JoinedGroup
import com.vallelix.viewmodel.groups.GroupsListResult.LeftGroup
import com.vallelix.viewmodel.groups.GroupsListResult.RequestedMembershipGroup
import com.vallelix.viewmodel.groups.GroupsListState
import com.vallelix.viewmodel.groups.GroupsListViewModel
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class GroupsListViewModelTest : LifecycleOwner {
    // u1 is in unit bu and its department d1, not d2; 21 public groups and a private one
    private val fixture = ServerFixture("""{"activeUserEid": "u1", "users": [{"eid": "u1"}], "groups": [
        {"eid": "bu", "type": "business_unit", "members": ["u1"]},
        {"eid": "d1", "type": "local_department", "parent": "bu", "members": ["u1"]},
        {"eid": "d2", "type": "local_department", "parent": "bu"},
        {"eid": "pr", "name": "Alpha private", "type": "private"},
        ${(1..21).joinToString { """{"eid": "a$it", "name": "Alpha $it", "type": "public"}""" }}]}""")
    /**
     * timerScheduler is also trampoline, so timed Rx steps run immediately on the calling thread.
     */
    private val graph = AppGraph(
        RuntimeEnvironment.getApplication(), fixture.environment, Schedulers.trampoline(), Dispatchers.Unconfined,
        timerScheduler = Schedulers.trampoline()
    )
    private val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
    private val states = mutableListOf<GroupsListState>()
    private val events = mutableListOf<Any>() // membership changes and errors, each once

    override fun getLifecycle() = registry

    private val state get() = states.last()
    /**
     * Each item becomes "eid:collection type", where the pair's second part is the list section
     * the group appears under.
     */
    private fun items() = state.items.map { (group, type) -> "${group.eid}:$type" }

    /**
     * Every call creates a new view model observed by the same owner, and all of them append to
     * the same lists.
     */
    private fun viewModel() = graph.viewModelFactory.create(GroupsListViewModel::class.java).also { vm ->
        vm.observeUiState(this) { s ->
            states += s
            s.membershipChange.get(this)?.let(events::add)
            s.error.get(this)?.let(events::add)
        }
    }

    private fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Checks for emptiness first because `state` is states.last().
        while (states.isEmpty() || !check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * A search takes LoadData for the SEARCH collection, then LoadMore with the query "alpha" from
     * offset 0.
     */
    private fun searchAlpha() = viewModel().apply {
        postAction(LoadData("n1", SEARCH, null))
        postAction(LoadMore("n1", "alpha", 0, SEARCH, null, false))
    }

    @After
    fun tearDown() = fixture.close()

    @Test
    fun aSingleUnitListsItsDepartmentsAndDepartmentsListTheirUnit() {
        viewModel().apply {
            postAction(LoadData("n1", MY_BUSINESS_UNITS, null))
            postAction(LoadMore("n1", "", 0, MY_BUSINESS_UNITS, null, false))
        }
        // Only d1 appears among departments, because u1 belongs to d1 and not to d2.
        val unitThenDepartment = listOf("bu:$MY_BUSINESS_UNITS", "d1:$MY_LOCAL_DEPARTMENTS")
        await { items() == unitThenDepartment && !state.isLoading }

        // Cleared so the next await judges the states that follow, from the second view model.
        states.clear()
        // Listing the departments under bu gives the same unit-then-department list.
        viewModel().postAction(LoadData("n1", MY_LOCAL_DEPARTMENTS, "bu"))
        await { items() == unitThenDepartment }
    }

    @Test
    fun searchLoadsPagesWhileLoadingAndReportsErrors() {
        val vm = searchAlpha()
        // "alpha" matches 22 groups (21 public plus "Alpha private"), so a first page of 20 leaves
        // more to load.
        await { state.items.size == 20 && state.hasMore && !state.isLoading }
        assertTrue(states.any { it.isLoading })
        // Offset 20 fetches the last 2, which makes 22 with nothing left.
        vm.postAction(LoadMore("n1", "alpha", 20, SEARCH, null, false))
        await { state.items.size == 22 && !state.hasMore && !state.isLoading }

        fixture.server.refused["GET /networks/n1/groups/search"] = 500
        vm.postAction(LoadMore("n1", "alpha", 22, SEARCH, null, false))
        // The 500 comes back as the only event, an HttpException, and loading still ends.
        await { events.singleOrNull() is HttpException && !state.isLoading }
    }

    @Test
    fun joinRequestsPrivateGroupsLeavesAndReportsErrorsWhileTheGroupIsBusy() {
        val vm = searchAlpha()
        await { state.items.size == 20 }
        // Notes the event count and clears states. After posting, it waits for a new event and an
        // empty joiningGroups, then checks that some state had exactly this group busy.
        fun act(action: GroupsListAction, eid: String) {
            val seen = events.size
            states.clear()
            vm.postAction(action)
            await { events.size > seen && state.joiningGroups.isEmpty() }
            assertTrue(states.any { it.joiningGroups == setOf(eid) })
        }
        fun a1Role() = state.items.first { it.first.eid == "a1" }.first.endUserMetadata?.role
        act(JoinGroup("n1", "a1", GroupType.PUBLIC), "a1")
        assertEquals("member", a1Role())
        // Joining the private group gives RequestedMembershipGroup instead of JoinedGroup.
        act(JoinGroup("n1", "pr", GroupType.PRIVATE), "pr")
        act(LeaveGroup("n1", "a1", GroupType.PUBLIC), "a1")
        assertEquals(null, a1Role())
        // a2 was never joined, so leaving it fails with the NOT_MEMBER error as the fourth event.
        act(LeaveGroup("n1", "a2", GroupType.PUBLIC), "a2")
        assertEquals(listOf(JoinedGroup, RequestedMembershipGroup, LeftGroup), events.take(3))
        assertEquals(ApiError.Code.NOT_MEMBER, (events[3] as ApiError).code)

        // A second join while the first runs: both finish and neither group stays busy
        vm.postAction(JoinGroup("n1", "a3", GroupType.PUBLIC))
        vm.postAction(JoinGroup("n1", "a4", GroupType.PUBLIC))
        // Four events so far plus one per join gives 6.
        await { events.size == 6 && state.joiningGroups.isEmpty() }
        assertEquals(listOf("member", "member"), listOf("a3", "a4").map { eid -> state.items.first { it.first.eid == eid }.first.endUserMetadata?.role })
    }
}
