package com.vallelix.viewmodel.delegates.htmlbody

import com.vallelix.viewmodel.rx.Result

/** What a tap in an HTML body produced besides a navigation. */
sealed class HtmlBodyResult : Result {
    /** The tapped link needs the storage permission first (a download). */
    object RequestStoragePermission : HtmlBodyResult()
}
