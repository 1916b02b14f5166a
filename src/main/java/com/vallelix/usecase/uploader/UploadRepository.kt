/*
 * Keeps one immutable map of uploads and publishes each new version to both an RxJava
 * BehaviorSubject and a coroutine StateFlow, so Rx and coroutine callers see the same state. Every
 * write builds the next map from the current one through change; state updates for an unknown id
 * leave the map unchanged.
 */
package com.vallelix.usecase.uploader

import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.module.data.model.domain.UploadModel
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** In-memory uploads keyed by upload id, each tied to the message (or chat) it belongs to. */
class UploadRepository {
    private val uploads = BehaviorSubject.createDefault(mapOf<Long, UploadModel>())
    private val uploadsCo = MutableStateFlow(mapOf<Long, UploadModel>())

    fun observeUploadById(id: Long): Observable<Optional<UploadModel>> =
        uploads.map { it[id].toOptional() }.distinctUntilChanged()

    fun observeUpload(id: Long): Flow<Optional<UploadModel>> =
        uploadsCo.map { it[id].toOptional() }.distinctUntilChanged()

    fun observeUploadByMessageId(messageId: String): Observable<List<UploadModel>> =
        uploads.map { map -> map.values.filter { it.messageId == messageId } }.distinctUntilChanged()

    fun addUpload(upload: UploadModel) = change { it + (upload.id to upload) }

    fun onStarted(id: Long) = setState(id, UploadModel.State.Started)

    fun onFinished(id: Long, uploadEid: String) = setState(id, UploadModel.State.Finished(uploadEid))

    fun onFailed(id: Long) = setState(id, UploadModel.State.Failed)

    fun deleteUpload(id: Long) = change { it - id }

    fun clearUploads(messageId: String) = change { map -> map.filterValues { it.messageId != messageId } }

    /**
     * copy keeps every other field of the upload.
     */
    private fun setState(id: Long, state: UploadModel.State) =
        change { map -> map[id]?.let { map + (id to it.copy(state = state)) } ?: map }

    /**
     * Synchronized so two concurrent changes can't read the same old map and lose one of the
     * updates.
     */
    @Synchronized
    private fun change(change: (Map<Long, UploadModel>) -> Map<Long, UploadModel>) {
        // The subject starts with an empty map and is only fed non-null maps, so its value is
        // never null here.
        val map = change(uploads.value!!)
        uploads.onNext(map)
        uploadsCo.value = map
    }
}
