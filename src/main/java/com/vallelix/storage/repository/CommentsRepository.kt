/*
 * Re-reads a parent's comments from the database on the I/O scheduler each time the global update
 * trigger fires, and emits them as domain comment models only when the list actually changed.
 */
package com.vallelix.storage.repository

import com.vallelix.dagger.IoScheduler
import com.vallelix.module.data.model.domain.CommentModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler

class CommentsRepository(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoScheduler private val ioScheduler: Scheduler
) {
    fun observeComments(parentEid: String): Observable<List<CommentModel>> {
        return dbUpdateTrigger.observe(DBUpdateTriggerIndex.Global)
            .observeOn(ioScheduler)
            .map {
                // Reversed before the equality check, so distinctUntilChanged compares raw lists
                // and skips remapping when an unrelated update leaves them equal.
                dbHandler.getComments(parentEid).reversed()
            }
            .distinctUntilChanged()
            .map { comments ->
                comments.map { apiComment ->
                    CommentModel.fromLegacyMessage(apiComment)
                }
            }
    }
}
