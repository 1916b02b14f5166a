/*
 * What loading the custom page yields: either its content or the error that stopped the load.
 */
package com.vallelix.ui.activities.custompage

import com.vallelix.viewmodel.rx.Result

sealed class PageResult : Result {
    data class PageLoaded(val body: String, val icon: String, val title: String) : PageResult()

    data class PageLoadingError(val error: Throwable) : PageResult()
}
