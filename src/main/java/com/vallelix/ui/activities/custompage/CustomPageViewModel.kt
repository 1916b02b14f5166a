/*
 * Reduces results from the interactor and the HTML body delegate into a PageState for the
 * fragment. Actions go in through postAction. The CoViewModel base runs them and feeds each Result
 * to stateReducer. Transient effects ride on OneShot fields, and a freshly loaded page clears
 * them.
 */
package com.vallelix.ui.activities.custompage

import com.vallelix.util.Logger
import com.vallelix.viewmodel.coroutines.CoViewModel
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyResult
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyViewModelDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.Result

class CustomPageViewModel(
    interactor: CustomPageInteractor,
    private val htmlBodyViewModelDelegate: HtmlBodyViewModelDelegate.Impl,
    private val logger: Logger
) : CoViewModel<Action, Result, PageState>(interactor),
    HtmlBodyViewModelDelegate by htmlBodyViewModelDelegate {

    init {
        // Makes the delegate post through this view model, so its results (storage permission,
        // navigation) reach stateReducer.
        htmlBodyViewModelDelegate.setPostAction { postAction(it) }
    }

    /**
     * The body, icon and title start empty, and no one-shot is pending.
     */
    override fun getDefaultState() = PageState("", "", "", OneShot.empty(), OneShot.empty(), OneShot.empty())

    fun loadCurrentPage(networkEid: String) {
        postAction(PageAction.LoadCustomPage(networkEid))
    }

    override fun stateReducer(): (state: PageState, result: Result) -> PageState
    = { prevState, result ->
        when (result) {
            is PageResult.PageLoaded -> {
                // A loaded page replaces the whole state, which drops any error, navigation or
                // permission request still pending.
                PageState(
                    body = result.body,
                    icon = result.icon,
                    title = result.title,
                    askForStoragePermission = OneShot.empty(),
                    error = OneShot.empty(),
                    navigateTo = OneShot.empty(),
                )
            }
            is PageResult.PageLoadingError -> {
                // Keeps the current body and title visible while raising the error.
                prevState.copy(error = OneShot(result.error))
            }
            is HtmlBodyResult.RequestStoragePermission -> {
                prevState.copy(askForStoragePermission = OneShot(Unit))
            }
            is MessageDetailResult.Navigation -> {
                prevState.copy(navigateTo = OneShot(result.navigateTo))
            }
            else -> {
                logger.report("Unhandled result: ${result.javaClass.simpleName}")
                // Unknown results are reported but leave the state values unchanged.
                prevState.copy()
            }
        }
    }
}
