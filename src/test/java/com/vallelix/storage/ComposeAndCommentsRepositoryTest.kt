/*
 * Tests ComposeRepository drafts and CommentsRepository ordering against a DBHandler running under
 * Robolectric. Both repositories use trampoline schedulers, so Rx work runs synchronously on the
 * test thread and each emission can be asserted straight after the call that caused it. JUnit
 * creates a new instance for each test method, so every test starts with fresh fields.
 */
package com.vallelix.storage

import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.responseGson
import com.vallelix.module.data.model.domain.EmbedUrlModel
import com.vallelix.module.data.model.domain.FileModel
import com.vallelix.module.data.model.domain.MentionModel
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.module.data.model.domain.RecipientModel
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.repository.CommentsRepository
import com.vallelix.storage.repository.ComposeRepository
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.usecase.uploader.UploadRepository
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComposeAndCommentsRepositoryTest {
    /**
     * The same trigger goes to the DBHandler and to CommentsRepository; the second test needs this
     * so that a later addMessage reaches an existing comments subscription.
     */
    private val trigger = DBUpdateTrigger()
    private val db = DBHandler(RuntimeEnvironment.getApplication(), responseGson(), trigger)
    private val compose = ComposeRepository(Schedulers.trampoline(), UploadRepository(), db)

    private fun embed(eid: String) = MessageResponse.Embed(
        eid, MessageResponse.Embed.Metadata(null, null, "t", "https://x/$eid", "https://x/$eid.png", "link", null, null), "https://x/$eid"
    )

    @Test
    fun draftStartsFromTheStoredMessageOrEmptyAndTakesEachChange() {
        db.addMessage(MessageResponse(eid = "m1", type = "news", body = "stored", attachments = listOf(MessageResponse.Attachment("f1", "file", "a.pdf", null))))
        // For an existing message, the stored row wins for body, type and attachments, so UPDATE
        // is ignored and NEWS comes back. conversationRef "ref" still comes from the argument.
        val stored = compose.observeById("m1", MessageModel.Type.UPDATE, "c", "ref").blockingFirst()
        assertEquals(listOf("stored", MessageModel.Type.NEWS, "ref"), listOf(stored.body, stored.type, stored.conversationRef))
        assertEquals(listOf("f1"), stored.attachments.map { it.eid })

        // An unknown eid starts an empty draft of the given type; test() records every later
        // emission, so values().last() is the current draft.
        val draft = compose.observeById("m2", MessageModel.Type.COMMENT, "c", null).test()
        assertEquals(listOf("", MessageModel.Type.COMMENT), draft.values().last().let { listOf(it.body, it.type) })

        compose.updateBody("m2", "hi @Ann", listOf(MentionModel(3, 4, "u1", MentionModel.Type.USER)))
        // The group's emblemThumbnailUrl is empty, and the expected recipient carries default.png
        // instead.
        compose.saveRecipient("m2", GroupResponse(eid = "g1", name = "Group", emblemThumbnailUrl = "", defaultEmblemThumbnailUrl = "default.png").toModel())
        assertEquals(RecipientModel("g1", RecipientModel.Type.GROUP, "Group", "default.png"), draft.values().last().recipients.single())
        compose.saveRecipient("m2", UserModel("u1", UserModel.Name("Ann"), "ann.png", UserModel.UserState.ACTIVE))
        // Two embeds are added in turn, but only e2 is left afterwards, so a new URL meta replaces
        // the previous one.
        compose.addUrlMeta("m2", com.vallelix.module.data.model.domain.LegacyEmbedUrlModel(embed("e1")))
        compose.addUrlMeta("m2", com.vallelix.module.data.model.domain.LegacyEmbedUrlModel(embed("e2")))
        val last = draft.values().last()
        assertEquals(listOf("hi @Ann", "u1", "u1"), listOf(last.body, last.mentions.single().eid, last.otherUserEid))
        assertEquals(listOf("e2"), last.attachments.filterIsInstance<EmbedUrlModel>().map { it.eid })

        // After e2 is removed the attachments are empty; the replaced e1 does not come back.
        compose.deleteUrlMeta("m2", "e2")
        assertEquals(emptyList<Any>(), draft.values().last().attachments)

        // Once the draft is deleted, observing its eid emits nothing rather than an empty message,
        // while m1 keeps its file attachment.
        compose.deleteMessage("m2")
        compose.observeMessageByEid("m2").test().assertNoValues()
        assertEquals(listOf("f1"), compose.observeMessageByEid("m1").blockingFirst().attachments.filterIsInstance<FileModel>().map { it.eid })
    }

    @Test
    fun commentsOfAParentComeNewestFirst() {
        // A comment under p2 is stored too, so the result shows that only p1's children are
        // returned.
        listOf("c1", "c2", "c3").forEach { db.addMessage(MessageResponse(eid = it, type = "comment", body = it, parentEid = "p1")) }
        db.addMessage(MessageResponse(eid = "x", type = "comment", parentEid = "p2"))
        val comments = CommentsRepository(db, trigger, Schedulers.trampoline()).observeComments("p1").test()
        // The expected order is the reverse of insertion, c3 first.
        assertEquals(listOf("c3", "c2", "c1"), comments.values().last().map { it.eid })

        // Adding after the subscription must produce a new emission through the shared trigger,
        // with c4 at the front.
        db.addMessage(MessageResponse(eid = "c4", type = "comment", body = "c4", parentEid = "p1"))
        assertEquals(listOf("c4", "c3", "c2", "c1"), comments.values().last().map { it.body })
    }
}
