/*
 * Sends a leave request for a group, then fetches that group and writes the returned container
 * through the repository, all as one Completable. andThen makes the fetch wait until the leave
 * step completes, and a failing leave request skips the fetch and errors the Completable. The
 * database write runs inside dbHandler.withCallback, and its error argument decides how the chain
 * ends.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.util.tryOnComplete
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LeaveGroupUseCaseRx(
    private val dbHandler: IDBHandler,
    private val groupRepository: GroupRepository,
    private val api: VallelixService,
    @IoScheduler private val scheduler: Scheduler
) {
    fun execute(networkEid: String, groupEid: String): Completable {
        // The request is deferred until subscription, so every subscriber triggers its own leave
        // and fetch.
        return Completable
            .create { emitter ->
                api.leaveGroup(networkEid, groupEid)
                    .enqueue(object : Callback<Void> {
                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            emitter.tryOnComplete()
                        }

                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            if (t is ApiError && t.code == ApiError.Code.ALREADY_MEMBER) emitter.tryOnComplete()
                            else emitter.tryOnError(t)
                        }
                    })
            }
            .andThen(
                Completable.create { emitter ->
                    api.getGroup(networkEid, groupEid)
                        .enqueue(object : Callback<GroupContainer> {
                            override fun onResponse(call: Call<GroupContainer>, response: Response<GroupContainer>) {
                                // A null body fails with GroupNotSyncedError and returns from
                                // onResponse before any database work starts.
                                val groupContainer = response.body() ?: run { emitter.tryOnError(GroupNotSyncedError(groupEid)); return }

                                dbHandler.withCallback({
                                    groupRepository.addGroup(groupContainer)
                                    groupRepository.commitAddGroup(groupContainer)
                                }) { error: Throwable? ->
                                    when {
                                        // A null error from the database callback means the write
                                        // finished, so the chain completes.
                                        error != null -> emitter.tryOnError(error)
                                        else -> emitter.tryOnComplete()
                                    }
                                }
                            }

                            override fun onFailure(call: Call<GroupContainer>, t: Throwable) {
                                // A network failure of the fetch ends the chain with that same
                                // throwable.
                                emitter.tryOnError(t)
                            }
                        })
                }
            )
            .observeOn(scheduler)
    }
}
