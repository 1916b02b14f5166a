/*
 * Loads a network's custom page through CustomPageViewModel, with a fresh AppGraph for each view
 * model and the fixture serving one page whose body holds two images. Every view model is observed
 * by a new RESUMED owner. consume records each state and reads its navigation and error one-shots
 * into lists, which the tests then assert on. await idles the main looper and polls a condition.
 * The tests cover loading, image and link taps, and a failed reload that keeps the shown page and
 * reports its error only once.
 */
package com.vallelix.viewmodel

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.vallelix.dagger.AppGraph
import com.vallelix.module.data.model.api.response.CustomPageResponse
import com.vallelix.module.data.model.api.response.NetworkResponse
import com.vallelix.module.data.model.api.response.responseGson
import com.vallelix.stubs.apiserver.InitialData
import com.vallelix.testing.ServerFixture
import com.vallelix.ui.activities.custompage.CustomPageViewModel
import com.vallelix.ui.activities.custompage.PageState
import com.vallelix.ui.navigation.NavBase
import com.vallelix.ui.navigation.NavigateToImagesScreen
import com.vallelix.ui.navigation.NavigateToUser
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/** The custom page through the view model the app's factory creates, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class CustomPageViewModelTest {
    private val a = "https://cdn.test/a.png"
    private val b = "https://cdn.test/img/b.jpg?s=1"
    /**
     * One image src is double-quoted and the other single-quoted. b also has a subdirectory and a
     * query string.
     */
    private val page = CustomPageResponse("About us", "https://cdn.test/icon.png", "<p>Hi</p><img src=\"$a\"><img src='$b'>")
    private val fixture = ServerFixture(
        responseGson().toJson(InitialData(networks = listOf(NetworkResponse("n1", "Net")), pages = mapOf("n1" to page)))
    )
    private val states = mutableListOf<PageState>()
    private val navigations = mutableListOf<NavBase>()
    private val errors = mutableListOf<Throwable>()

    @After
    fun tearDown() = fixture.close()

    /**
     * A new owner on each call, so observing again behaves like a recreated view.
     */
    private fun owner() = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    /** The view model, observed as CustomPageFragment observes it (one-shots read with the state). */
    private fun viewModel(): CustomPageViewModel {
        val graph = AppGraph(RuntimeEnvironment.getApplication(), fixture.environment, Schedulers.trampoline(), Dispatchers.Unconfined)
        graph.sharedStorageUtils.networkEid = "n1"
        return graph.viewModelFactory.create(CustomPageViewModel::class.java).apply { observeUiState(owner(), ::consume) }
    }

    private fun consume(state: PageState) {
        states += state
        // Each one-shot is read with the state itself as the reader key, and only non-null values
        // are kept.
        state.navigateTo.get(state)?.let { navigations += it }
        state.error.get(state)?.let { errors += it }
    }

    private fun await(done: () -> Boolean) {
        // Up to 500 rounds 10 ms apart, about five seconds, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun loadsPageAndAnswersImageAndLinkTaps() {
        val viewModel = viewModel()
        viewModel.loadCurrentPage("n1")
        await { states.lastOrNull()?.title == "About us" }
        assertEquals(page.body, states.last().body)

        viewModel.onImageClicked("n1", "page", b)
        await { navigations.size == 1 }
        // The tapped image b is index 1 in the page's images [a, b]. Names come from the last path
        // segment without the query, so "img/b.jpg?s=1" gives "b.jpg".
        assertEquals(NavigateToImagesScreen(1, listOf(a, b), listOf("a.png", "b.jpg")), navigations[0])

        viewModel.onLinkClicked("n1", "${fixture.baseUrl}networks/n1/users/u2")
        await { navigations.size == 2 }
        assertEquals(NavigateToUser("u2"), navigations[1])
    }

    @Test
    fun failedLoadKeepsThePageAndReportsTheErrorOnce() {
        val viewModel = viewModel()
        viewModel.loadCurrentPage("n1")
        await { states.lastOrNull()?.title == "About us" }
        // From here on the server answers this page request with status 500.
        fixture.server.refused["GET /networks/n1/page"] = 500
        viewModel.loadCurrentPage("n1")
        await { errors.isNotEmpty() }
        // The failed reload leaves the title and body from the first load.
        assertEquals(listOf("About us", page.body), listOf(states.last().title, states.last().body))
        assertTrue(errors.single() is HttpException)

        // Neither a later state nor observing anew (a recreated view) shows it again.
        viewModel.onLinkClicked("n1", "${fixture.baseUrl}networks/n1/users/u2")
        await { navigations.size == 1 }
        viewModel.observeUiState(owner(), ::consume)
        shadowOf(Looper.getMainLooper()).idle()
        // Still one error after a later state and after a new observer got the current state.
        assertEquals(1, errors.size)
    }
}
