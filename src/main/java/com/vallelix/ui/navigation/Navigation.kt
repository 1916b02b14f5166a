package com.vallelix.ui.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vallelix.feature.file.detail.FullscreenImageActivity
import com.vallelix.feature.user.profile.UserActivity
import com.vallelix.module.data.model.domain.MessageModel
import com.vallelix.ui.activities.GroupActivity
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed

/** Where a screen asks to go next. */
sealed class NavBase

/**
 * Destinations with no data are objects, so each is a single instance.
 */
object CloseScreen : NavBase()

/** Storage permission must be granted first (for a download). */
object PermissionNeeded : NavBase()

/**
 * Every field may be null.
 */
data class FileDownload(val fileModel: FileModel, val networkEid: String) : NavBase() {
    data class FileModel(val fileUrl: String?, val name: String?, val mimeType: String?)
}

/**
 * toIntent gives no intent for this one; the caller must handle it.
 */
data class NavigateToEdit(val type: MessageModel.Type, val messageEid: String) : NavBase()

data class NavigateToGroup(val groupEid: String) : NavBase()

/**
 * toIntent opens the user within the networkEid passed to it.
 */
data class NavigateToUser(val userEid: String) : NavBase()

data class NavigateToUserFailed(val reason: ReasonNavigateFailed) : NavBase()

data class NavigateToRecipients(val messageEid: String) : NavBase()

data class NavigateToMessage(val messageEid: String) : NavBase()

/**
 * position indexes imageUrls; urls and names pair by index, so both lists must be the same length.
 */
data class NavigateToImagesScreen(val position: Int, val imageUrls: List<String>, val imageNames: List<String>) : NavBase()

/** A url the app has no screen for: opened outside the app. */
data class NavigateToExternalUrl(val url: String) : NavBase()

/** The screen that shows this destination, or null when the app has none for it. */
fun NavBase.toIntent(context: Context, networkEid: String): Intent? = when (this) {
    is NavigateToUser -> UserActivity.getStartIntent(context, networkEid, userEid)
    is NavigateToGroup -> GroupActivity.getStartIntent(context, networkEid, groupEid)
    is NavigateToImagesScreen -> FullscreenImageActivity.getStartIntent(context, position, imageUrls, imageNames)
    is NavigateToExternalUrl -> Intent(Intent.ACTION_VIEW, Uri.parse(url))
    else -> null
}
