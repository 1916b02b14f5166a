package com.vallelix.usecase

import android.content.Context
import com.vallelix.Environment
import com.vallelix.ui.navigation.FileDownload
import com.vallelix.ui.navigation.NavBase
import com.vallelix.ui.navigation.NavigateToExternalUrl
import com.vallelix.ui.navigation.NavigateToGroup
import com.vallelix.ui.navigation.NavigateToMessage
import com.vallelix.ui.navigation.NavigateToUser
import com.vallelix.ui.navigation.PermissionNeeded
import com.vallelix.util.SharedStorageUtils
import io.reactivex.rxjava3.core.Observable
import com.vallelix.util.PermissionUtil

/**
 * Where a tapped url leads: a url of the app's API naming a message, user or group opens that
 * screen, a file url downloads the file (storage permission first, below Android 10), any other
 * url is opened outside the app.
 */
class GetNavigationFromUrlAndDownloadFileUseCase(
    private val context: Context,
    private val environment: Environment,
    private val sharedStorageUtils: SharedStorageUtils
) {
    /**
     * fromCallable defers the match to subscription; each subscriber gets exactly one value.
     */
    fun execute(url: String): Observable<NavBase> = Observable.fromCallable { navigationFor(url) }

    private fun navigationFor(url: String): NavBase {
        // Only urls under apiBaseUrl can name app content. The query and fragment are dropped so
        // they can't break the end-anchored match.
        val path = url.takeIf { it.startsWith(environment.apiBaseUrl) }
            ?.removePrefix(environment.apiBaseUrl)
            ?.substringBefore('?')
            ?.substringBefore('#')
        // A path that does not end in a known kind and an eid is opened outside the app as well.
        val (kind, eid) = path?.let { APP_PATH.find(it) }?.destructured ?: return NavigateToExternalUrl(url)
        // messages and news both open as a message.
        return when (kind) {
            "users" -> NavigateToUser(eid)
            "groups" -> NavigateToGroup(eid)
            "files" -> if (PermissionUtil.needsStoragePermission(context)) {
                PermissionNeeded
            } else {
                // Name and mime type are left null. An unset network gives an empty networkEid.
                FileDownload(FileDownload.FileModel(url, null, null), sharedStorageUtils.networkEid.orEmpty())
            }
            else -> NavigateToMessage(eid)
        }
    }

    private companion object {
        /** The last "<kind>/<eid>" of the path, e.g. networks/n1/messages/m1 or files/f1. */
        val APP_PATH = Regex("(?:^|/)(messages|news|users|groups|files)/([^/]+)/?$")
    }
}
