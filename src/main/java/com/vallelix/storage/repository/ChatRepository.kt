/*
 * Holds chats in memory as an immutable map inside a StateFlow, and each change swaps in a new
 * map. Observers follow one chat as an Optional, which is empty while it is unknown.
 */
package com.vallelix.storage.repository

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** In-memory chats, keyed by eid. */
class ChatRepository {
    data class Chat(val eid: String, val title: String?, val iconUri: String?)

    private val chats = MutableStateFlow(mapOf<String, Chat>())

    /**
     * The StateFlow emits the current map at once, and distinctUntilChanged drops emissions where
     * this chat's value is unchanged.
     */
    fun observeChatByEid(chatEid: String): Flow<Optional<Chat>> =
        chats.map { it[chatEid].toOptional() }.distinctUntilChanged()

    fun saveChat(chat: Chat) = chats.update { it + (chat.eid to chat) }

    fun updateTitle(chatEid: String, title: String) = change(chatEid) { it.copy(title = title) }

    fun updateIcon(chatEid: String, uri: String?) = change(chatEid) { it.copy(iconUri = uri) }

    /**
     * An unknown eid leaves the map as it is, so titles and icons only change chats that have
     * already been saved.
     */
    private fun change(chatEid: String, change: (Chat) -> Chat) =
        chats.update { chats -> chats[chatEid]?.let { chats + (chatEid to change(it)) } ?: chats }
}
