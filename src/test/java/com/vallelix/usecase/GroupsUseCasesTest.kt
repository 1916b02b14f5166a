/*
 * Tests the group use cases for joining, leaving, searching and notification settings against a
 * ServerFixture started from the JSON below. Each use case is built from the fixture's group
 * repository, its database and a Retrofit VallelixService. The trampoline scheduler runs each
 * subscription on the test thread. Results are checked on the server's group map, the database
 * copy and the collection that the repository lists for a GroupsCollectionType. The fixture is
 * closed after every test.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.VallelixService
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.domain.GroupsCollectionType
import com.vallelix.module.data.model.domain.GroupsCollectionType.MY_BASIC_GROUPS_SEARCH
import com.vallelix.module.data.model.domain.GroupsCollectionType.MY_DEPARTMENTS_SEARCH
import com.vallelix.module.data.model.domain.GroupsCollectionType.SEARCH
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.testing.ServerFixture
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import com.vallelix.storage.repository.group.GroupRepository as LegacyGroupRepository

/** Joining/leaving, searching and notification settings of groups, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class GroupsUseCasesTest {
    // g1: not a member; g2, g3, gd: member (gd a department); notifications of g1 off; "Server" names only on the server
    private val fixture = ServerFixture("""{"activeUserEid": "u1", "users": [{"eid": "u1"}], "groups": [
        {"eid": "g1", "name": "Alpha One", "type": "public"},
        {"eid": "g2", "name": "Alpha Two", "type": "public", "members": ["u1"]},
        {"eid": "g3", "name": "Alpha Three", "type": "secret", "members": ["u1"]},
        {"eid": "gd", "name": "Alpha Dept", "type": "department", "members": ["u1"]}]}""")
    /**
     * The repository the use cases write to, and the one listed() reads from, so every collection
     * check sees what the use cases stored.
     */
    private val repo = fixture.graph.groupRepository
    private val api = fixture.api.create<VallelixService>()
    /**
     * Trampoline runs scheduled work on the subscribing thread, so the use cases' scheduling stays
     * on the test thread.
     */
    private val io = Schedulers.trampoline()

    @After
    fun tearDown() = fixture.close()

    /**
     * Reads the role from the stored database copy; it is null when the group has no end-user
     * metadata or no role.
     */
    private fun role(eid: String) = fixture.db.getGroup(eid).endUserMetadata?.role
    /**
     * Takes the first emission of the stored collection for the type, with null as the second
     * argument; it blocks until the repository emits.
     */
    private fun listed(type: GroupsCollectionType) = repo.observeGroups(type, null).blockingFirst()
    /**
     * Waits up to ten seconds for a terminal event and returns the TestObserver, so the callers'
     * assertComplete or assertError checks the outcome.
     */
    private fun await(c: io.reactivex.rxjava3.core.Completable) = c.test().awaitDone(10, TimeUnit.SECONDS)

    // Join and leave

    @Test
    fun joinThenLeaveStoresTheGroupAsTheServerHasIt() {
        // g1 is put into the SEARCH collection with no role, so the check below shows the join
        // also updates the listed entry, not only the group record.
        repo.saveGroups(SEARCH, null, listOf(GroupResponse("g1", "Alpha One", "public").toModel()))
        // Join posts to the server and then stores the group as the server returns it, which here
        // carries role "member".
        await(JoinGroupUseCaseRx(repo, fixture.db, api, io).execute("n1", "g1")).assertComplete()
        assertEquals("member", role("g1"))
        assertEquals("member", listed(SEARCH).single().endUserMetadata?.role)

        await(LeaveGroupUseCaseRx(fixture.db, repo, api, io).execute("n1", "g1")).assertComplete()
        assertEquals(null, role("g1"))
        // Leaving clears the role to null in both the database copy and the listed entry.
        assertEquals(null, listed(SEARCH).single().endUserMetadata?.role)
    }

    @Test
    fun joinCountsAlreadyMemberAsDoneButFailsOnOtherApiErrors() {
        // g2 already lists u1 as a member, yet the join still completes and stores role "member".
        await(JoinGroupUseCaseRx(repo, fixture.db, api, io).execute("n1", "g2")).assertComplete()
        assertEquals("member", role("g2"))

        // A second fixture with no active user, closed by use; the join fails with an ApiError
        // carrying FORBIDDEN instead of completing.
        ServerFixture("""{"groups": [{"eid": "g1"}]}""").use { noUser -> // join answers FORBIDDEN, getGroup the group
            await(JoinGroupUseCaseRx(repo, noUser.db, noUser.api.create(), io).execute("n1", "g1"))
                .assertError { it is ApiError && it.code == ApiError.Code.FORBIDDEN }
        }
    }

    @Test
    fun aBodilessGroupAnswerFailsWithGroupNotSynced() {
        // Both GETs of g1 and g2 answer 204 with no body; the trailing $ keeps sub-routes of those
        // groups, such as the join itself, from being refused.
        fixture.server.refused["GET /networks/n1/groups/g[12]$"] = 204
        // The join is accepted, but the group read that follows has no body, so the use case fails
        // with GroupNotSyncedError naming g1.
        await(JoinGroupUseCaseRx(repo, fixture.db, api, io).execute("n1", "g1"))
            .assertError { it is GroupNotSyncedError && it.groupEid == "g1" }
        await(LeaveGroupUseCaseRx(fixture.db, repo, api, io).execute("n1", "g2"))
            .assertError { it is GroupNotSyncedError && it.groupEid == "g2" }
        // After the failed sync, g1 is not stored locally at all.
        assertThrows(NoSuchElementException::class.java) { fixture.db.getGroup("g1") }
        assertEquals("member", fixture.server.groups.getValue("g1").endUserMetadata?.role) // the join itself went through
    }

    // Search

    private val search = SearchGroupsUseCase(api, LegacyGroupRepository(api), repo, io)
    /**
     * Eids of the listed collection, in the stored order.
     */
    private fun eids(type: GroupsCollectionType) = listed(type).map { it.eid }

    @Test
    fun searchPagesReplaceThenAppendAndTellWhetherMoreMayFollow() {
        // Limit 2 with two hits fills the page, so more may follow (true); the next page, at
        // offset 2 with limit 3, brings only g3 and gd, two hits fewer than three, so false.
        assertEquals(GroupMetaModel(true), search.execute("n1", "alpha", 0, 2, SEARCH).blockingGet())
        assertEquals(listOf("g1", "g2"), eids(SEARCH))
        // A page at a non-zero offset is appended after the stored ones.
        assertEquals(GroupMetaModel(false), search.execute("n1", "alpha", 2, 3, SEARCH).blockingGet())
        assertEquals(listOf("g1", "g2", "g3", "gd"), eids(SEARCH))
        // Offset 0 replaces the stored list: only g2 matches "two".
        search.execute("n1", "two", 0, 2, SEARCH).blockingGet()
        assertEquals(listOf("g2"), eids(SEARCH))

        // a "my" search type carries its type and scope filters
        search.execute("n1", "alpha", 0, 20, MY_BASIC_GROUPS_SEARCH).blockingGet()
        // Only groups u1 belongs to with a basic type: g1 is not joined and the department gd is
        // left out.
        assertEquals(listOf("g2", "g3"), eids(MY_BASIC_GROUPS_SEARCH))
    }

    @Test
    fun searchAcceptsOnlySearchTypesAndListsOnAnEmptyQuery() {
        // A structured type is rejected by execute itself, before any Single is returned.
        assertThrows(IllegalAccessException::class.java) {
            search.execute("n1", "alpha", groupsType = GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED)
        }
        // the listing of the user's groups of the matching structured type, stored under the search type
        search.execute("n1", "", 0, 20, SEARCH).blockingGet()
        // An empty query lists the user's basic groups, g2 and g3, stored under SEARCH.
        assertEquals(listOf("g2", "g3"), eids(SEARCH))
        search.execute("n1", "", 0, 20, MY_DEPARTMENTS_SEARCH).blockingGet()
        assertEquals(listOf("gd"), eids(MY_DEPARTMENTS_SEARCH))
    }

    // Notifications

    private val notifications = fixture.graph.configureGroupNotificationsUseCase

    /** g1 stored locally (under an old name) and listed, notifications off; answers the listed values seen. */
    private fun storeG1(): List<Boolean?> {
        // The local copy has an outdated name and notifications off; the server knows g1 as "Alpha
        // One".
        val local = GroupResponse("g1", "Old name", "public", endUserMetadata = GroupResponse.EndUserMetadata(null, false))
        fixture.db.addGroup(local)
        repo.saveGroups(SEARCH, null, listOf(local.toModel()))
        val seen = mutableListOf<Boolean?>()
        // The subscription stays open for the whole test, so seen records every emission, with
        // null when no group is present.
        repo.observeGroup("g1").subscribe { seen += it.toNullable()?.endUserMetadata?.enabled }
        return seen
    }

    @Test
    fun configureNotificationsChangesTheServerThenSyncsTheGroup() {
        val seen = storeG1()
        await(notifications.execute("n1", "g1", true)).assertComplete()
        assertEquals(true, fixture.server.groups.getValue("g1").endUserMetadata?.enabled)
        // Initial false, then the local change to true before the request, then the group re-read
        // from the server, also true.
        assertEquals(listOf(false, true, true), seen) // local change, then the synced group
        // The sync replaces the old local name with the server's.
        assertEquals("Alpha One", fixture.db.getGroup("g1").name) // synced from the server
        assertEquals("Alpha One", listed(SEARCH).single().name)

        await(notifications.execute("n1", "g1", false)).assertComplete()
        assertFalse(fixture.server.groups.getValue("g1").endUserMetadata!!.enabled)
        assertFalse(fixture.db.getGroup("g1").endUserMetadata!!.enabled)
    }

    @Test
    fun configureNotificationsRollsTheLocalChangeBackWhenRefused() {
        val seen = storeG1()
        // The notifications POST for g1 answers 500.
        fixture.server.refused["POST /networks/n1/groups/g1/notifications"] = 500
        await(notifications.execute("n1", "g1", true)).assertError { it is HttpException && it.code() == 500 }
        // false at start, true from the local change made before the request, and false again once
        // the refusal rolls it back.
        assertEquals(listOf(false, true, false), seen) // local change first, then rolled back
        assertFalse(fixture.db.getGroup("g1").endUserMetadata!!.enabled)
        // After the failure the group is not re-read, so the old name stays.
        assertEquals("Old name", fixture.db.getGroup("g1").name) // not synced
    }
}
