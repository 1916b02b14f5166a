package com.vallelix.ui.activities.custompage

import com.vallelix.api.webservice.PageService
import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.PermissionNeeded
import com.vallelix.usecase.GetNavigationFromUrlAndDownloadFileUseCase
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyAction
import com.vallelix.viewmodel.delegates.htmlbody.HtmlBodyResult
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.CoInteractor
import com.vallelix.viewmodel.rx.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Loads the network's custom page and answers the taps in its body: an image opens the images
 * screen on the page's images, a link leads where its url points.
 */
class CustomPageInteractor(
    private val pageService: PageService,
    private val getNavigationFromUrlAndDownloadFileUseCase: GetNavigationFromUrlAndDownloadFileUseCase
) : CoInteractor<Action, Result> {

    /**
     * Results of all loads and taps go through one channel, in the order they are sent.
     */
    override fun actionProcessor(action: Flow<Action>): Flow<Result> = channelFlow {
        // The image urls of the page last loaded here; a tapped image is placed among them.
        var imageUrls = emptyList<String>()
        // The load in flight, cancelled by the next LoadCustomPage.
        var loading: Job? = null
        // The actions are read once, in order: the loads pass the first filter, the flows of the
        // taps' results the second.
        val loads = LoadCustomPageFilterCollector { load ->
            // A newer load replaces the one in flight.
            loading?.cancel()
            // Launched, so a slow load never holds up the taps that follow.
            loading = launch {
                val result = loadPage((load as PageAction.LoadCustomPage).networkEid)
                // Only a loaded page changes the image list. After an error, the previous page's
                // images stay.
                if (result is PageResult.PageLoaded) imageUrls = imageUrlsOf(result.body)
                send(result)
            }
        }
        // A null from htmlBodyResults is not a Flow, so actions other than taps launch nothing.
        val taps = FlowFilterCollector { results ->
            @Suppress("UNCHECKED_CAST")
            launch { (results as Flow<Result>).collect { send(it) } }
        }
        // The load filter runs first, but a load only starts asynchronously. A tap is therefore
        // paired with imageUrls as they stand at that moment.
        action.collect {
            loads.emit(it)
            taps.emit(htmlBodyResults(it, imageUrls))
        }
    }

    /**
     * A cancelled load rethrows, so a load replaced by a newer one never reports a
     * PageLoadingError.
     */
    private suspend fun loadPage(networkEid: String): PageResult = try {
        pageService.getCustomPage(networkEid).let { PageResult.PageLoaded(it.body, it.icon, it.title) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PageResult.PageLoadingError(e)
    }

    /** The results of a tap in the page's body; null for any other action. */
    private fun htmlBodyResults(action: Action, imageUrls: List<String>): Flow<Result>? = when (action) {
        is HtmlBodyAction.ImageClicked -> flowOf(MessageDetailResult.Navigation(imagesScreen(action.imageUrl, imageUrls)))
        is HtmlBodyAction.LinkClicked -> linkResults(action.url)
        else -> null
    }

    /**
     * E.g. a tap on "b" among ["a", "b", "c"] opens the screen at index 1 of all three. A tap on
     * "x" opens ["x"] at index 0.
     */
    private fun imagesScreen(imageUrl: String, imageUrls: List<String>): NavigateToImagesScreen {
        // An image that is not among the loaded page's images is shown alone.
        val urls = imageUrls.takeIf { imageUrl in it } ?: listOf(imageUrl)
        return NavigateToImagesScreen(urls.indexOf(imageUrl), urls, urls.map(::fileName))
    }

    /**
     * Bridges the Rx use case into a flow. The flow ends on completion and fails on error, and the
     * subscription is disposed when collection stops.
     */
    private fun linkResults(url: String): Flow<Result> = callbackFlow {
        val disposable = getNavigationFromUrlAndDownloadFileUseCase.execute(url)
            .subscribe({ trySend(it) }, { close(it) }, { close() })
        awaitClose { disposable.dispose() }
    }.map { navigation ->
        if (navigation is PermissionNeeded) HtmlBodyResult.RequestStoragePermission else MessageDetailResult.Navigation(navigation)
    }.catch {
        // The page's one error path: shown once, the page kept.
        emit(PageResult.PageLoadingError(it))
    }

    private companion object {
        /**
         * Matches a src quoted with " or '. The \1 requires the same closing quote. An unquoted
         * src is not matched.
         */
        val IMAGE_SOURCE = Regex("""<img\b[^>]*?\bsrc\s*=\s*(["'])(.*?)\1""", RegexOption.IGNORE_CASE)

        /** The src of each image in [body], in page order. */
        fun imageUrlsOf(body: String) = IMAGE_SOURCE.findAll(body).map { it.groupValues[2].replace("&amp;", "&") }.toList()

        /** The last non-empty path segment of [url], e.g. "a.png" for "https://h/x/a.png?s=1". */
        fun fileName(url: String) = url.substringBefore('?').substringBefore('#').split('/').lastOrNull { it.isNotEmpty() } ?: url
    }
}
