/*
 * Reads the active profile's user from the database. The two observe methods read and convert it
 * to a UserModel again on every Global trigger, one as an RxJava Observable and one as a coroutine
 * Flow.
 */
package com.vallelix.storage.repository

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.api.response.UserResponse
import com.vallelix.module.data.model.domain.UserModel
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The active user, as stored in the database. */
class UserRepository(private val dbHandler: IDBHandler, private val dbUpdateTrigger: DBUpdateTrigger) {

    /**
     * Nothing is cached: each access queries the database, and the result is null when it holds no
     * active profile user.
     */
    val currentUser: UserResponse? get() = dbHandler.getActiveProfileUser()

    fun observeActiveUser(): Observable<Optional<UserModel>> =
        dbUpdateTrigger.observe(DBUpdateTriggerIndex.Global)
            .map { currentUser?.toModel().toOptional() }
            .distinctUntilChanged()

    fun observeActiveUserCo(): Flow<Optional<UserModel>> =
        dbUpdateTrigger.observeCo(DBUpdateTriggerIndex.Global)
            .map { currentUser?.toModel().toOptional() }
            .distinctUntilChanged()
}
