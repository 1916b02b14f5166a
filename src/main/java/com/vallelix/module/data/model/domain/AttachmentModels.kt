/*
 * Domain models for a message's images, videos, files and link embeds, each found by its eid. Also
 * models a picked upload, whose state is Scheduled, Started, Failed or Finished.
 */
package com.vallelix.module.data.model.domain

interface AttachmentModel {
    val eid: String
}

data class ImageModel(override val eid: String, val url: String?) : AttachmentModel

data class VideoModel(override val eid: String, val url: String?) : AttachmentModel

data class FileModel(override val eid: String, val name: String?, val url: String?) : AttachmentModel

/**
 * An embed is also an attachment, so it can share a list with images, videos and files.
 */
interface EmbedUrlModel : AttachmentModel {
    val thumbnailUrl: String
    val providerUrl: String?
    val description: String?
    val title: String?
    val url: String
    val urlType: String?
    val thumbnailWidth: Int?
    val thumbnailHeight: Int?
}

/** One file a user picked, on its way to the server. */
data class UploadModel(
    val id: Long,
    val messageId: String,
    val networkEid: String,
    val uri: String,
    val name: String,
    val mimeType: String,
    val uploadType: String?,
    val state: State = State.Scheduled
) {
    val isComplete: Boolean get() = state is State.Finished
    /**
     * Throws ClassCastException unless the state is Finished, so check isComplete first.
     */
    val fileUuid: String get() = (state as State.Finished).uploadEid

    sealed class State {
        object Scheduled : State()
        object Started : State()
        object Failed : State()
        data class Finished(val uploadEid: String) : State()
    }
}
