/*
 * Tests the message use cases for pin and unpin, mark read, translation, poll vote, timeline and
 * pinned lists against a ServerFixture that each test starts with start(). Ann is the active user
 * on both the server and the database. Most use cases are run in both forms: execute returns an Rx
 * type and executeCo returns a Flow. Outcomes are compared in the database copy and in the
 * server's message map, and the server's refused routes make requests fail so rollback can be
 * checked. msg() builds responses whose defaults are a news message by Ann in group g1 on day 1.
 */
package com.vallelix.usecase

import com.gojuno.koptional.None
import com.gojuno.koptional.Some
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.MessageResponse.Pinned
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.api.response.responseGson
import com.vallelix.module.data.model.domain.MessageModel.Type.NEWS
import com.vallelix.module.data.model.domain.MessageModel.Type.UPDATE
import com.vallelix.module.data.model.domain.TranslationModel
import com.vallelix.storage.repository.DBUpdateTriggerIndex.Global
import com.vallelix.storage.repository.UserRepository
import com.vallelix.stubs.apiserver.InitialData
import com.vallelix.testing.ServerFixture
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Date
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** Pins, read marks, translations, polls and the timeline, against the API stand-in and the real database. */
@RunWith(RobolectricTestRunner::class)
class MessageUseCasesTest {
    /**
     * Serializes the InitialData that the fixture starts from.
     */
    private val gson = responseGson()
    private val ann = UserResponse("u1", "Ann")
    private val bob = UserResponse("u2", "Bob")
    private val old = Pinned(ZonedDateTime.parse("2024-01-01T10:00Z"))
    /**
     * Carries no zone: the pin use cases receive it, and expected instants convert it with the
     * system default zone.
     */
    private val noon = LocalDateTime.of(2024, 6, 1, 12, 0)
    /**
     * Set by start(), so each test picks its own messages.
     */
    private lateinit var fixture: ServerFixture

    /**
     * Gives an instant in UTC at 10 plus hour o'clock on day d; d must be 1 to 9 for the string to
     * parse, and day(2, hour = 1) is one hour after day(2).
     */
    private fun day(d: Int, hour: Int = 0) = Date.from(Instant.parse("2024-01-0${d}T${10 + hour}:00:00Z"))

    /**
     * Bob is the pinner only when pinned is given; the single recipient is the group.
     */
    private fun msg(
        eid: String, type: String = "news", group: String = "g1", author: UserResponse = ann, day: Int = 1,
        pinned: Pinned? = null, read: Boolean = false, title: String? = null, body: String = "b"
    ) = MessageResponse(
        eid = eid, type = type, title = title, body = body, isRead = read, created = day(day), pinned = pinned,
        embedded = MessageResponse.Embedded(author, bob.takeIf { pinned != null }, null, listOf(MessageResponse.Recipient(group, "group", null, null)))
    )

    /** The server holds [messages]; the database too, unless not [local]; Ann is the active user on both. */
    private fun start(vararg messages: MessageResponse, local: Boolean = true) {
        fixture = ServerFixture(gson.toJson(InitialData(users = listOf(ann, bob), messages = messages.toList(), activeUserEid = "u1")))
        // The active profile user is set in the database too, as pins record the active user as
        // pinner.
        fixture.db.setActiveProfileUser(ann)
        // With local false the database holds none of the messages.
        if (local) messages.forEach { fixture.db.addMessage(it) }
    }

    @After
    fun tearDown() {
        // Guarded since fixture is only assigned inside start().
        if (::fixture.isInitialized) fixture.close()
    }

    // Pin and unpin

    private fun pinCases() = UserRepository(fixture.db, fixture.trigger).let {
        // Both use cases share one UserRepository over the fixture's database and trigger.
        PinMessageUseCase(fixture.api.create(), fixture.db, it) to UnpinMessageUseCase(fixture.api.create(), fixture.db, it)
    }

    /**
     * The pin time and pinner must agree on the database copy and the server's copy.
     */
    private fun assertPin(eid: String, at: Instant?, by: UserResponse?) =
        listOf(fixture.db.getMessage(eid)!!, fixture.server.messages.getValue(eid)).forEach {
            assertEquals(at, it.pinned?.pinned?.toInstant())
            assertEquals(by, it.embedded?.pinner)
        }

    @Test
    fun pinAndUnpinRxAndCo() {
        start(msg("m1"))
        val (pin, unpin) = pinCases()
        // The expected instant is noon in the JVM's default zone.
        val at = noon.atZone(ZoneId.systemDefault()).toInstant()
        // The pinner becomes Ann, the active user.
        pin.execute("m1", "net", noon).blockingAwait()
        assertPin("m1", at, ann)
        unpin.execute("m1", "net").blockingAwait()
        assertPin("m1", null, null)
        runBlocking { pin.executeCo("m1", "net", noon).toList() }
        assertPin("m1", at, ann)
        runBlocking { unpin.executeCo("m1", "net").toList() }
        assertPin("m1", null, null)
    }

    @Test
    fun refusedPinOrUnpinRollsTheLocalChangeBack() {
        start(msg("m1", pinned = old))
        val (pin, unpin) = pinCases()
        // Pin and unpin requests are both refused with 500.
        fixture.server.refused["/pins"] = 500
        val seen = mutableListOf<Pinned?>()
        // The Global trigger fires on each database change; the first value recorded is the
        // current pin.
        fixture.trigger.observe(Global).subscribe { seen += fixture.db.getMessage("m1")!!.pinned }
        pin.execute("m1", "net", noon).test().awaitDone(5, SECONDS).assertError(HttpException::class.java)
        assertTrue(runCatching { runBlocking { pin.executeCo("m1", "net", noon).toList() } }.exceptionOrNull() is HttpException)
        unpin.execute("m1", "net").test().awaitDone(5, SECONDS).assertError(HttpException::class.java)
        assertTrue(runCatching { runBlocking { unpin.executeCo("m1", "net").toList() } }.exceptionOrNull() is HttpException)
        val new = Pinned(ZonedDateTime.of(noon, ZoneId.systemDefault()))
        // old at first, then for each of the four attempts the local change and its rollback: two
        // pins (new, old) and two unpins (null, old).
        assertEquals(listOf(old, new, old, new, old, null, old, null, old), seen)
        // Rollback also restores Bob as pinner.
        assertEquals(bob, fixture.db.getMessage("m1")!!.embedded?.pinner)
    }

    @Test
    fun pinOrUnpinOfAnUnstoredMessageSendsNothing() {
        // Neither message is stored locally, so all four calls fail without changing the server.
        start(msg("m1"), msg("m2", pinned = old), local = false)
        val (pin, unpin) = pinCases()
        pin.execute("m1", "net", noon).test().awaitDone(5, SECONDS).assertError(Exception::class.java)
        assertTrue(runCatching { runBlocking { pin.executeCo("m1", "net", noon).toList() } }.isFailure)
        unpin.execute("m2", "net").test().awaitDone(5, SECONDS).assertError(Exception::class.java)
        assertTrue(runCatching { runBlocking { unpin.executeCo("m2", "net").toList() } }.isFailure)
        assertNull(fixture.server.messages.getValue("m1").pinned)
        assertEquals(old, fixture.server.messages.getValue("m2").pinned)
    }

    // Mark read

    private fun markRead() = fixture.graph.markMessageReadUseCase

    @Test
    fun markReadUsesTheEndpointOfItsTypeAndFailuresStayUnread() {
        start(msg("n1"), msg("n2"), msg("u1", type = "update"), msg("u2", type = "update"))
        val useCase = markRead()
        // News marking still succeeds below, so only the route used by updates matches this
        // pattern.
        fixture.server.refused["/messages/.+/read"] = 500
        useCase.execute("net", "n1", NEWS).blockingAwait()
        // A successful executeCo emits one Unit.
        assertEquals(listOf(Unit), runBlocking { useCase.executeCo("net", "n2", NEWS).toList() })
        useCase.execute("net", "u1", UPDATE).test().awaitDone(5, SECONDS).assertError(HttpException::class.java)
        assertTrue(runCatching { runBlocking { useCase.executeCo("net", "u2", UPDATE).toList() } }.isFailure)
        val eids = listOf("n1", "n2", "u1", "u2")
        // Failed marks stay unread on both sides, so no local change survives a failure.
        assertEquals(listOf(true, true, false, false), eids.map { fixture.server.messages.getValue(it).isRead })
        assertEquals(listOf(true, true, false, false), eids.map { fixture.db.getMessage(it)!!.isRead })
    }

    @Test
    fun readMessageIsNotMarkedAgain() {
        start(msg("n1", read = true))
        val useCase = markRead()
        // Any read request would fail, so completing shows that none was sent.
        fixture.server.refused["/read"] = 500
        useCase.execute("net", "n1", NEWS).blockingAwait()
        // For an already read message the flow ends without emitting.
        assertEquals(emptyList<Unit>(), runBlocking { useCase.executeCo("net", "n1", NEWS).toList() })
    }

    // Translation

    @Test
    fun translationIsDroppedWhenBodyOrTitleChange() {
        start(msg("m1", title = "T", body = "B"))
        val translations = fixture.graph.messageTranslationRepository
        // Rewrites the stored message with the change applied; each change is checked for whether
        // it drops the translation.
        fun edit(change: MessageResponse.() -> Unit) = fixture.db.addMessage(fixture.db.getMessage("m1")!!.apply(change))
        val t = TranslationModel("m1", "T-nl", "B-nl")
        translations.save(t)
        // Each value pairs the message with an optional translation; last() is the latest
        // emission.
        val shown = fixture.graph.loadMessageWithTranslationUseCase.execute("m1").test()
        assertEquals(Some(t), shown.values().last().second)
        edit { isRead = true }
        // Changing only the read flag keeps the translation.
        assertEquals(Some(t), shown.values().last().second)
        edit { body = "B2" }
        // A new body drops the translation, and it is deleted from the repository too.
        assertEquals(None, shown.values().last().second)
        assertEquals(None, translations.observeByEid("m1").blockingFirst())
        translations.save(t)
        assertEquals(Some(t), shown.values().last().second)
        edit { title = "T2" }
        assertEquals(None, shown.values().last().second)

        shown.dispose()
        translations.save(t)
        val co = fixture.graph.loadMessageWithTranslationUseCase
        runBlocking {
            // Each executeCo reads the current state, so first() reflects the latest edit.
            assertEquals(Some(t), co.executeCo("m1").first().second)
            edit { body = "B3" }
            assertEquals(None, co.executeCo("m1").first().second)
        }
    }

    // Poll

    @Test
    fun voteReadsThePollAgainAndStoresIt() = runBlocking {
        start(msg("p1", type = "poll", body = "Lunch?"))
        val poll = fixture.graph.votePollUseCase.execute("p1", "q1", "o2")
        // The vote reads the poll again from the server, whose body now shows the vote count.
        assertEquals("Lunch?\nvotes: o2=1", poll.body)
        assertEquals(poll.body, fixture.db.getMessage("p1")!!.body)
    }

    // Timeline and pinned messages

    @Test
    fun timelineFirstPageReplacesLaterPagesAppendForTheRecipient() = runBlocking {
        // a is newest (day 3), b is an update in g2 by Bob (day 2), c is by Bob in g1 (day 1);
        // nothing is stored locally.
        start(msg("a", day = 3), msg("b", type = "update", group = "g2", author = bob, day = 2), msg("c", author = bob), local = false)
        val load = fixture.graph.loadTimelineUseCase
        fun stored(recipient: String) = fixture.db.getMessages(recipient).map { it.eid }
        // A stale message is stored under recipient "net".
        fixture.db.saveMessages(listOf(msg("stale")), "net")
        // Messages older than day 2 at 11:00 are b and c; as a later page they are appended after
        // stale.
        load.execute("net", null, null, olderThan = day(2, hour = 1))
        assertEquals(listOf("stale", "b", "c"), stored("net"))
        // Without bounds this is the first page, so it replaces the list with a, b, c, newest
        // first.
        load.execute("net", null, null)
        assertEquals(listOf("a", "b", "c"), stored("net"))
        // Only a is newer, and it is already stored, so the list stays as it was.
        load.execute("net", null, null, newerThan = day(2, hour = 1))
        assertEquals(listOf("a", "b", "c"), stored("net"))
        load.execute("net", null, "g1")
        // The g1 timeline holds a and c, stored under "g1".
        assertEquals(listOf("a", "c"), stored("g1"))
        load.execute("net", "u2", "g1")
        // Given a user, the page is stored under that user: only c is by Bob in g1.
        assertEquals(listOf("c"), stored("u2"))
    }

    @Test
    fun pinnedMessagesReplaceThoseOfTheGroupOrNetwork() = runBlocking {
        // p1 is pinned in g1, p2 in g2, and c is not pinned.
        start(msg("p1", pinned = old), msg("p2", group = "g2", pinned = old), msg("c"), local = false)
        val pinned = fixture.graph.pinnedMessagesRepository
        pinned.savePinnedMessages("g1", listOf(msg("stale")))
        val load = fixture.graph.loadPinnedMessagesUseCase
        load.execute("net", "g1")
        // The group's pinned list is replaced: stale is gone and only p1 remains.
        assertEquals(listOf("p1"), pinned.getPinnedMessages("g1").map { it.eid })
        load.execute("net")
        // Without a group, the network-wide pinned messages are stored under "net".
        assertEquals(listOf("p1", "p2"), pinned.getPinnedMessages("net").map { it.eid })
    }
}
