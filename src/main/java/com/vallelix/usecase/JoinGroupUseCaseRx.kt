/*
 * Joins a group on the server and then stores the server's copy of that group locally, all as one
 * Completable. The join request and the group fetch are chained with andThen, so the fetch starts
 * only after the join step completes, and an error from either step ends the chain. The fetched
 * container is written through the repository inside dbHandler.withCallback, whose error argument
 * decides whether the chain fails or completes.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.api.response.FeedbackResponse
import com.vallelix.module.data.model.error.ApiError
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.util.tryOnComplete
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JoinGroupUseCaseRx(
    private val groupRepository: GroupRepository,
    private val dbHandler: IDBHandler,
    private val api: VallelixService,
    @IoScheduler private val scheduler: Scheduler
) {
    /**
     * Nothing is sent until subscription, and each new subscription sends a fresh join request.
     */
    fun execute(networkEid: String, groupEid: String): Completable {
        return Completable
            .create { emitter ->
                api.joinGroup(networkEid, groupEid)
                    .enqueue(object : Callback<FeedbackResponse> {
                        override fun onResponse(call: Call<FeedbackResponse>, response: Response<FeedbackResponse>) {
                            emitter.tryOnComplete()
                        }

                        override fun onFailure(call: Call<FeedbackResponse>, t: Throwable) {
                            when {
                                // A server error saying the user is already a member counts as
                                // success, so joining twice still goes on to refresh the local
                                // group.
                                t is ApiError && t.code == ApiError.Code.ALREADY_MEMBER -> emitter.tryOnComplete()
                                else -> emitter.tryOnError(t)
                            }
                        }
                    })
            }
            .andThen(
                Completable.create { emitter ->
                    api.getGroup(networkEid, groupEid)
                        .enqueue(object : Callback<GroupContainer> {
                            override fun onResponse(call: Call<GroupContainer>, response: Response<GroupContainer>) {
                                // An empty body fails with GroupNotSyncedError, and the return
                                // leaves onResponse so nothing is written.
                                val groupContainer = response.body() ?: run { emitter.tryOnError(GroupNotSyncedError(groupEid)); return }

                                dbHandler.withCallback({
                                    groupRepository.addGroup(groupContainer)
                                    // addGroup runs before commitAddGroup, both inside the same
                                    // withCallback block.
                                    groupRepository.commitAddGroup(groupContainer)
                                }) { error: Throwable? ->
                                    when {
                                        // A non-null error from the database work fails the chain,
                                        // while null completes it.
                                        error != null -> emitter.tryOnError(error)
                                        else -> emitter.tryOnComplete()
                                    }
                                }
                            }

                            override fun onFailure(call: Call<GroupContainer>, t: Throwable) {
                                emitter.tryOnError(t)
                            }
                        })
                }
            )
            .observeOn(scheduler)
    }
}
