package com.vallelix.storage

import com.vallelix.module.data.model.api.response.GroupResponse
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.UserResponse
import java.util.Date

/** The app's local database. Every write signals the DBUpdateTrigger indexes it touches. */
interface IDBHandler {
    /**
     * Falls back to the first stored task with this eid.
     */
    fun getMessage(eid: String): MessageResponse?

    /** Stores the message and adds it to the given containers (timelines, pinned lists). */
    fun addMessage(message: MessageResponse?, vararg containerIds: String)

    /** Replaces the messages of the container recipientId (the network's timeline when null). */
    fun saveMessages(messages: List<MessageResponse>, recipientId: String?)

    /** Appends the messages to the container recipientId. */
    fun addMessages(messages: List<MessageResponse>, recipientId: String?)

    /**
     * Ordered by position in the container, which is the timeline when recipientId is null.
     */
    fun getMessages(recipientId: String?): List<MessageResponse>

    /** The comments of a parent, in the order they were stored. */
    fun getComments(parentEid: String): List<MessageResponse>

    /** Removes the message and its comments, also from every container. */
    fun deleteMessage(eid: String)

    fun getActiveProfileUser(): UserResponse?

    fun setActiveProfileUser(user: UserResponse)

    fun getNetwork(eid: String): NetworkResponse?

    fun addNetwork(network: NetworkResponse)

    /**
     * Throws NoSuchElementException when the group is not stored.
     */
    fun getGroup(groupEid: String): GroupResponse

    fun addGroup(group: GroupResponse)

    /**
     * Removes the collection's tasks of every network.
     */
    fun deleteTasks(collection: String)

    /**
     * Replaces this network's tasks in the collection, kept in list order.
     */
    fun setTasks(networkEid: String, messages: List<MessageResponse>, collection: String)

    /**
     * Updates the task in all of the network's collections and stores it in this one.
     */
    fun replaceTask(networkEid: String, message: MessageResponse, collection: String)

    fun deleteTask(taskEid: String)

    /**
     * Applies the status in every collection of the network that holds the task. Nothing changes
     * when none does.
     */
    fun updateTaskStatus(networkEid: String, messageEid: String, isCompleted: Boolean, fromUser: UserResponse?, completedTimestamp: Date?)

    fun getTasks(networkEid: String, collection: String): List<MessageResponse>

    /**
     * The first stored row of the task, from whichever collection.
     */
    fun getTask(networkEid: String, taskEid: String): MessageResponse?

    /** Runs block in one transaction, then reports its outcome: null on success, else the error. */
    fun withCallback(block: () -> Unit, callback: (Throwable?) -> Unit)
}
