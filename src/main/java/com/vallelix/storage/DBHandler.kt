/*
 * Caches messages, tasks, groups and single values in SQLite, with each value stored as Gson JSON.
 * Messages are linked to named containers through ordered positions, and tasks are stored per
 * collection. Every write runs in one transaction and then signals a DBUpdateTrigger index. Inside
 * withCallback those signals are collected and sent once after the whole block commits, and only
 * if it succeeds.
 */
package com.vallelix.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import com.vallelix.storage.repository.DBUpdateTriggerIndex.Global
import com.vallelix.storage.repository.DBUpdateTriggerIndex.Tasks
import nl.vallelix.vallelix.BuildConfig
import java.util.Date

/** The app's local database on SQLite, keeping each value as the Gson JSON of its response class. */
class DBHandler(
    context: Context,
    private val gson: Gson,
    private val dbUpdateTrigger: DBUpdateTrigger
) : SQLiteOpenHelper(context, "vallelix.db", null, BuildConfig.DATABASE_VERSION), IDBHandler {

    /** What this thread's withCallback block has written so far; null outside such a block. */
    private val pendingSignals = ThreadLocal<MutableSet<DBUpdateTriggerIndex>?>()

    /**
     * messages keeps parent_eid for comment lookup. message_containers orders eids per container
     * by position. The tasks primary key is (collection, eid), which does not include the network.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE messages(eid TEXT PRIMARY KEY, parent_eid TEXT, json TEXT)")
        db.execSQL(
            "CREATE TABLE message_containers(container_id TEXT, eid TEXT, position INTEGER, " +
                "PRIMARY KEY(container_id, eid))"
        )
        db.execSQL(
            "CREATE TABLE tasks(network_eid TEXT, collection TEXT, eid TEXT, json TEXT, PRIMARY KEY(collection, eid))"
        )
        db.execSQL("CREATE TABLE groups(eid TEXT PRIMARY KEY, json TEXT)")
        db.execSQL("CREATE TABLE kv(key TEXT PRIMARY KEY, json TEXT)")
    }

    /**
     * Any version change drops all cached data and rebuilds empty tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        TABLES.forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
        onCreate(db)
    }

    /** A task is a message too: one stored only as a task (e.g. the one a detail screen fetched) is found there. */
    override fun getMessage(eid: String): MessageResponse? =
        read<MessageResponse>("SELECT json FROM messages WHERE eid = ?", eid).firstOrNull()
            ?: read<MessageResponse>("SELECT json FROM tasks WHERE eid = ? ORDER BY rowid LIMIT 1", eid).firstOrNull()

    override fun addMessage(message: MessageResponse?, vararg containerIds: String) {
        // A null message writes nothing and signals nothing.
        if (message == null) return
        write { db ->
            db.storeMessage(message)
            // Each container gets the message appended separately; a container that already holds
            // it keeps the old position.
            containerIds.forEach { db.appendToContainer(it, message.eid) }
        }
    }

    /**
     * Only the container's links are cleared; the message rows stay and remain in other
     * containers. The list is then appended in order, so positions run 0, 1, 2 and so on.
     */
    override fun saveMessages(messages: List<MessageResponse>, recipientId: String?) = write { db ->
        db.delete("message_containers", "container_id = ?", arrayOf(containerOf(recipientId)))
        messages.forEach {
            db.storeMessage(it)
            // appendToContainer computes position as MAX(position) + 1, or 0 for an empty
            // container. For example, positions 0, 1, 2 give 3, and INSERT OR IGNORE leaves an eid
            // already present where it was.
            db.appendToContainer(containerOf(recipientId), it.eid)
        }
    }

    /**
     * Unlike saveMessages, existing entries stay, and duplicates keep their first position.
     */
    override fun addMessages(messages: List<MessageResponse>, recipientId: String?) = write { db ->
        messages.forEach {
            db.storeMessage(it)
            db.appendToContainer(containerOf(recipientId), it.eid)
        }
    }

    /**
     * The inner join leaves out container entries whose message row is gone.
     */
    override fun getMessages(recipientId: String?): List<MessageResponse> = read(
        "SELECT m.json FROM message_containers c JOIN messages m ON m.eid = c.eid " +
            "WHERE c.container_id = ? ORDER BY c.position",
        containerOf(recipientId)
    )

    /**
     * storeMessage updates a stored comment in place, so re-storing it keeps its rowid and thus
     * its place.
     */
    override fun getComments(parentEid: String): List<MessageResponse> =
        read("SELECT json FROM messages WHERE parent_eid = ? ORDER BY rowid", parentEid)

    /**
     * Container entries go first because the subquery finds comments through messages; deleting
     * the message rows first would leave the comments' container entries behind.
     */
    override fun deleteMessage(eid: String) = write { db ->
        db.delete(
            "message_containers", "eid = ? OR eid IN (SELECT eid FROM messages WHERE parent_eid = ?)", arrayOf(eid, eid)
        )
        db.delete("messages", "eid = ? OR parent_eid = ?", arrayOf(eid, eid))
    }

    override fun getActiveProfileUser(): UserResponse? = getValue(ACTIVE_USER_KEY)

    override fun setActiveProfileUser(user: UserResponse) = putValue(ACTIVE_USER_KEY, user)

    /**
     * Networks share the kv table, under the key "network:" plus their eid.
     */
    override fun getNetwork(eid: String): NetworkResponse? = getValue("network:$eid")

    override fun addNetwork(network: NetworkResponse) = putValue("network:${network.eid}", network)

    /**
     * Unlike the other getters, a missing group throws NoSuchElementException instead of returning
     * null.
     */
    override fun getGroup(groupEid: String): GroupResponse =
        read<GroupResponse>("SELECT json FROM groups WHERE eid = ?", groupEid).firstOrNull()
            ?: throw NoSuchElementException("group $groupEid")

    override fun addGroup(group: GroupResponse) = write {
        it.upsert("groups", values("eid" to group.eid, "json" to gson.toJson(group)), "eid = ?", group.eid)
    }

    /**
     * Clears the collection for every network.
     */
    override fun deleteTasks(collection: String) = write(Tasks) {
        it.delete("tasks", "collection = ?", arrayOf(collection))
    }

    /**
     * Only this network's rows are cleared first. CONFLICT_REPLACE then replaces any row with the
     * same collection and eid, even one from another network. Rows are inserted in list order,
     * which getTasks reads back.
     */
    override fun setTasks(networkEid: String, messages: List<MessageResponse>, collection: String) = write(Tasks) { db ->
        db.delete("tasks", "network_eid = ? AND collection = ?", arrayOf(networkEid, collection))
        messages.forEach {
            db.insertWithOnConflict("tasks", null, taskValues(networkEid, it, collection), SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    override fun replaceTask(networkEid: String, message: MessageResponse, collection: String) = write(Tasks) {
        // The task's rows in other collections (getTask reads the first) take the new content too
        it.update("tasks", values("json" to gson.toJson(message)), "network_eid = ? AND eid = ?", arrayOf(networkEid, message.eid))
        // This upsert matches on collection and eid only, and taskValues sets network_eid. For
        // example, a task stored in "mine" and "all" gets both JSONs updated, and a call for "due"
        // adds a third row.
        it.upsert("tasks", taskValues(networkEid, message, collection), "collection = ? AND eid = ?", collection, message.eid)
    }

    override fun deleteTask(taskEid: String) = write(Tasks) { it.delete("tasks", "eid = ?", arrayOf(taskEid)) }

    /**
     * Every row of the task in the network is read, changed as a parsed copy and written back to
     * its own collection, all in one transaction.
     */
    override fun updateTaskStatus(
        networkEid: String,
        messageEid: String,
        isCompleted: Boolean,
        fromUser: UserResponse?,
        completedTimestamp: Date?
    ) = write(Tasks) { db ->
        val rows = db.rawQuery(
            "SELECT collection, json FROM tasks WHERE network_eid = ? AND eid = ?",
            arrayOf(networkEid, messageEid)
        ).readAll { getString(0) to gson.fromJson(getString(1), MessageResponse::class.java) }
        rows.forEach { (collection, task) ->
            task.isCompleted = isCompleted
            task.completedAt = completedTimestamp
            // Embedded is created when missing, and completedBy is set even to null, so a null
            // fromUser clears it.
            task.embedded = (task.embedded ?: MessageResponse.Embedded()).apply { completedBy = fromUser }
            db.update("tasks", values("json" to gson.toJson(task)), "collection = ? AND eid = ?", arrayOf(collection, messageEid))
        }
    }

    /**
     * rowid order is insertion order, and upserts keep the rowid, so updated tasks keep their
     * place.
     */
    override fun getTasks(networkEid: String, collection: String): List<MessageResponse> =
        read("SELECT json FROM tasks WHERE network_eid = ? AND collection = ? ORDER BY rowid", networkEid, collection)

    /**
     * If the task sits in several collections, the first row inserted wins.
     */
    override fun getTask(networkEid: String, taskEid: String): MessageResponse? = read<MessageResponse>(
        "SELECT json FROM tasks WHERE network_eid = ? AND eid = ? ORDER BY rowid LIMIT 1", networkEid, taskEid
    ).firstOrNull()

    /**
     * Nested calls work: the outer set is saved and restored, and a nested call's signal then
     * lands in the outer set. Because callback runs outside the try, an exception it throws
     * reaches the caller.
     */
    override fun withCallback(block: () -> Unit, callback: (Throwable?) -> Unit) {
        val outer = pendingSignals.get()
        val touched = mutableSetOf<DBUpdateTriggerIndex>()
        pendingSignals.set(touched)
        // Any failure, including one inside a nested transaction, rolls the whole block back and
        // sends no signal.
        val error = try {
            transaction { block() }
            null
        } catch (e: Throwable) {
            e
        } finally {
            pendingSignals.set(outer)
        }
        // trigger(Tasks) also fires Global, so one signal covers both. For example, addGroup plus
        // setTasks touch {Global, Tasks} and send Tasks once.
        if (error == null && touched.isNotEmpty()) signal(if (Tasks in touched) Tasks else Global)
        callback(error)
    }

    /**
     * A null recipient means the timeline container.
     */
    private fun containerOf(recipientId: String?) = recipientId ?: TIMELINE_CONTAINER

    /**
     * An upsert rather than a replace, so a stored message keeps its rowid and the comment order.
     */
    private fun SQLiteDatabase.storeMessage(message: MessageResponse) = upsert(
        "messages",
        values("eid" to message.eid, "parent_eid" to message.parentEid, "json" to gson.toJson(message)),
        "eid = ?",
        message.eid
    )

    /** Puts eid last in the container, unless it is there already. */
    private fun SQLiteDatabase.appendToContainer(containerId: String, eid: String) = execSQL(
        "INSERT OR IGNORE INTO message_containers(container_id, eid, position) " +
            "SELECT ?, ?, COALESCE(MAX(position), -1) + 1 FROM message_containers WHERE container_id = ?",
        arrayOf(containerId, eid, containerId)
    )

    /**
     * Holds the full row that setTasks and replaceTask insert.
     */
    private fun taskValues(networkEid: String, message: MessageResponse, collection: String) = values(
        "network_eid" to networkEid, "collection" to collection, "eid" to message.eid, "json" to gson.toJson(message)
    )

    /**
     * reified gives Gson the class to parse into.
     */
    private inline fun <reified T> getValue(key: String): T? =
        read<T>("SELECT json FROM kv WHERE key = ?", key).firstOrNull()

    private fun putValue(key: String, value: Any) = write {
        it.upsert("kv", values("key" to key, "json" to gson.toJson(value)), "key = ?", key)
    }

    /**
     * Each row's first column is parsed as T.
     */
    private inline fun <reified T> read(sql: String, vararg args: String): List<T> =
        readableDatabase.rawQuery(sql, args).readAll { gson.fromJson(getString(0), T::class.java) }

    /**
     * use closes the cursor even if row throws.
     */
    private inline fun <T> Cursor.readAll(row: Cursor.() -> T): List<T> =
        use { buildList { while (moveToNext()) add(row()) } }

    /** Updates the matching row in place, so it keeps its rowid and hence its order; else inserts it. */
    private fun SQLiteDatabase.upsert(table: String, values: ContentValues, where: String, vararg args: String) {
        // A failing insertOrThrow throws, and the enclosing transaction then rolls back.
        if (update(table, values, where, args) == 0) insertOrThrow(table, null, values)
    }

    /**
     * A null value is stored as SQL NULL, e.g. a message without parent_eid.
     */
    private fun values(vararg pairs: Pair<String, String?>) =
        ContentValues().apply { pairs.forEach { (key, value) -> put(key, value) } }

    private fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The transaction is marked successful only after block returns; an exception makes
            // endTransaction roll back.
            return block(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /** Writes in one transaction, then signals index (at the end of an enclosing withCallback). */
    private fun write(index: DBUpdateTriggerIndex = Global, block: (SQLiteDatabase) -> Unit) {
        transaction(block)
        // Runs only after the commit; a failed transaction throws before it, so nothing is
        // signalled.
        signal(index)
    }

    private fun signal(index: DBUpdateTriggerIndex) {
        val pending = pendingSignals.get()
        // Inside withCallback the index is only collected, and withCallback sends it after its
        // block commits.
        if (pending != null) pending.add(index) else dbUpdateTrigger.trigger(index)
    }

    private companion object {
        const val ACTIVE_USER_KEY = "active_user"
        const val TIMELINE_CONTAINER = "timeline"
        /**
         * onUpgrade drops these, so every table that onCreate makes must be listed, or recreating
         * it fails because it still exists.
         */
        val TABLES = listOf("messages", "message_containers", "tasks", "groups", "kv")
    }
}
