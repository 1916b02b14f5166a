/*
 * Lists what the message detail actions report: one-shot notices for reports, downloads and the
 * storage permission, a navigation, a pin or unpin outcome, or an error.
 */
package com.vallelix.viewmodel.delegates.messageactions

import com.vallelix.ui.navigation.NavBase
import com.vallelix.viewmodel.rx.Result

/** What a message action on a detail screen produced. */
sealed class MessageDetailResult : Result {
    object MessageReported : MessageDetailResult()
    object RequestStoragePermission : MessageDetailResult()
    object UserReported : MessageDetailResult()
    object FileDownloadStarted : MessageDetailResult()
    data class Navigation(val navigateTo: NavBase) : MessageDetailResult()
    data class PinFinished(val result: PinResult) : MessageDetailResult()
    data class Error(val throwable: Throwable) : MessageDetailResult()
}
