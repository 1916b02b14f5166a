/*
 * The single action that asks for a network's custom page.
 */
package com.vallelix.ui.activities.custompage

import com.vallelix.viewmodel.rx.Action

sealed class PageAction : Action {
    data class LoadCustomPage(val networkEid: String) : PageAction()
}
