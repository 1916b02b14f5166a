/*
 * Tests TaskRepository's two sort rules and its observers, with tasks grouped per network id
 * ("n1") and per collection type. The repository and the collectors use Dispatchers.Unconfined, so
 * each collector handles an emission straight away on the writing thread. That lets each assertion
 * read the recorded lists immediately after a write.
 */
package com.vallelix.storage

import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.api.response.responseGson
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.storage.repository.task.TaskRepository.TasksCollectionType.MY_TASKS
import com.vallelix.storage.repository.task.TaskRepository.TasksCollectionType.OTHER_TASKS
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskRepositoryTest {
    private val trigger = DBUpdateTrigger()
    private val db = DBHandler(RuntimeEnvironment.getApplication(), responseGson(), trigger)
    private val repository = TaskRepository(db, trigger, Dispatchers.Unconfined)

    /**
     * A task counts as completed exactly when completedAt is given; its title equals its eid and
     * all times are raw millis.
     */
    private fun task(eid: String, created: Long, due: Long? = null, completedAt: Long? = null) = MessageResponse(
        eid = eid, type = "task", title = eid, created = Date(created), dueDate = due?.let(::Date),
        isCompleted = completedAt != null, completedAt = completedAt?.let(::Date)
    )

    /**
     * Pairs the eids of both lists so a single assertEquals covers both.
     */
    private fun TaskRepository.TaskCollections.eids() = myTasks.map { it.eid } to otherTasks.map { it.eid }

    @Test
    fun observeAllSortsBothListsByEitherRule() = runBlocking {
        // Created times run 1 to 6, and only done-old and done-new are completed, at 10 and 20.
        repository.saveMultiple("n1", listOf(
            task("done-old", 1, completedAt = 10), task("no-due-old", 2), task("due-late", 3, due = 50),
            task("done-new", 4, completedAt = 20), task("no-due-new", 5), task("due-soon", 6, due = 40)
        ), MY_TASKS)
        repository.saveMultiple("n1", listOf(task("other", 1)), OTHER_TASKS)

        // Without due-date sorting, open tasks come newest-created first (6, 5, 3, 2), then
        // completed ones by latest completion (20, then 10). The other list is kept separate.
        assertEquals(
            listOf("due-soon", "no-due-new", "due-late", "no-due-old", "done-new", "done-old") to listOf("other"),
            repository.observeAll("n1", sortByDueDate = false).first().eids()
        )
        // With due-date sorting, dated open tasks come first by earliest due (40 before 50), then
        // undated ones newest first, then completed ones as before.
        assertEquals(
            listOf("due-soon", "due-late", "no-due-new", "no-due-old", "done-new", "done-old"),
            repository.observeAll("n1", sortByDueDate = true).first().myTasks.map { it.eid }
        )
        // A network with nothing saved yields two empty lists rather than an error.
        assertEquals(emptyList<String>() to emptyList<String>(), repository.observeAll("n2", false).first().eids())
    }

    @Test
    fun observersFollowStatusChangesDeletesAndTempTasks() = runBlocking {
        repository.saveMultiple("n1", listOf(task("t1", 1), task("t2", 2)), MY_TASKS)
        val single = mutableListOf<Boolean?>()
        val all = mutableListOf<List<String>>()
        // Unconfined launches run each collector up to its first value at once, so single already
        // holds false before the status update.
        val jobs = listOf(
            launch(Dispatchers.Unconfined) { repository.observeSingle("n1", "t1").collect { single += it.toNullable()?.isCompleted } },
            launch(Dispatchers.Unconfined) { repository.observeAll("n1", false).collect { all += it.myTasks.map { t -> t.eid } } }
        )

        val user = UserResponse(eid = "u1", fullName = "Ann")
        // Completing t1 records the user as completedBy and moves it behind the still-open t2.
        repository.updateTaskStatus("n1", "t1", true, user, Date(99))
        assertEquals(listOf(false, true), single)
        assertEquals("u1", repository.observeSingle("n1", "t1").first().toNullable()!!.completedBy!!.eid)
        assertEquals(listOf("t2", "t1"), all.last())

        // A task from saveSingle can be observed by eid but does not show up in observeAll's list.
        repository.saveSingle("n1", task("temp", 3))
        assertEquals(listOf("t2", "t1"), all.last())
        assertEquals("temp", repository.observeSingle("n1", "temp").first().toNullable()!!.eid)

        // After the delete, observeSingle emits an empty value, which is recorded as null.
        repository.deleteSingle("t1")
        assertEquals(listOf(false, true, null), single)
        assertEquals(listOf("t2"), all.last())

        // a bulk save clears the temp tasks
        repository.saveMultiple("n1", listOf(task("t2", 2)), MY_TASKS)
        assertTrue(repository.observeSingle("n1", "temp").first().toNullable() == null)
        // collect never ends by itself, and runBlocking waits for its children, so without the
        // cancel the test would not return.
        jobs.forEach { it.cancel() }
    }
}
