/*
 * Writes the new notification flag to the local database and repository, calls the service, then
 * refetches the group and stores the server's copy. The local write, the remote call and the
 * refresh run strictly in that order within one Completable, and each step starts only after the
 * previous one completes.
 */
package com.vallelix.usecase

import com.vallelix.api.webservice.GroupService
import com.vallelix.module.data.model.domain.toModel
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.GroupRepository
import io.reactivex.rxjava3.core.Completable

/**
 * Optimistically configures local notification preference value and executes API request to update using [GroupService]
 * When API call fails then perform local value rollback
 * On success - dispatch [GroupService.getGroup] to refresh local value after change
 */
class ConfigureGroupNotificationsUseCase(
    private val groupService: GroupService,
    private val groupRepository: GroupRepository,
    private val dbHandler: IDBHandler,
) {

    fun execute(networkEid: String, groupEid: String, enabled: Boolean): Completable {
        // startWith runs the local write before the service call, and doOnError sits above both,
        // so a failure in either writes the opposite flag back; the error still propagates and
        // skips syncGroup, while a failing sync reverts nothing.
        return configureNotification(networkEid, groupEid, enabled)
            .startWith(Completable.fromCallable { configureLocally(groupEid, enabled) })
            .doOnError { configureLocally(groupEid, !enabled) } // Revert configuration
            .andThen(syncGroup(networkEid, groupEid))
    }

    private fun configureNotification(networkEid: String, groupEid: String, enabled: Boolean): Completable {
        // defer postpones choosing and creating the service call until subscription, which comes
        // after the local write has finished.
        return Completable.defer {
            if (enabled) {
                groupService.enableNotifications(networkEid, groupEid)
            } else {
                groupService.disableNotifications(networkEid, groupEid)
            }
        }
    }

    private fun configureLocally(groupEid: String, enabled: Boolean) {
        val group = dbHandler.getGroup(groupEid)
        // When endUserMetadata is null the copy keeps it null, so no flag is stored for that
        // group, yet the group is still written to both stores.
        val groupResponse = group
            .copy(
                endUserMetadata = group.endUserMetadata?.copy(
                    enabled = enabled
                )
            )
        dbHandler.addGroup(groupResponse)

        val groupModel = groupResponse.toModel()
        groupRepository.updateGroup(groupModel)
    }

    private fun syncGroup(networkEid: String, groupEid: String): Completable {
        return Completable.defer {
            groupService.getGroup(networkEid, groupEid).flatMapCompletable { groupResponse ->
                Completable.fromCallable {
                    dbHandler.addGroup(groupResponse)

                    val group = groupResponse.toModel()
                    groupRepository.updateGroup(group)
                }
            }
        }
    }
}
