/*
 * Hosts the navigation graph's fragments and keeps the action bar title in step with the current
 * destination, using the per-destination configurations sent by the FragmentBridgeViewModel. When
 * created, it also starts a session load for the saved network, if there is one. The menu items,
 * the about listener and the task listener all become navController.navigate calls.
 */
package com.vallelix.ui.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.vallelix.VallelixApplication
import com.vallelix.error.ErrorHandler
import com.vallelix.feature.settings.SettingsAboutFragment
import com.vallelix.ui.fragments.tasks.TaskOperation
import com.vallelix.ui.fragments.tasks.TasksListFragment
import com.vallelix.util.plusAssign
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import nl.vallelix.candid.R

/**
 * The app's one screen host: the navigation graph's fragments under the action bar, whose title is
 * the destination's label unless its fragment set one through the FragmentBridgeViewModel.
 */
class MainActivity : AppCompatActivity(), BridgeViewModel, SettingsAboutFragment.SettingsAboutListener,
    TasksListFragment.TasksListener {

    /**
     * Set in onCreate after setContentView; using it before then throws.
     */
    private lateinit var navController: NavController
    /**
     * Empty until the bridge view model delivers its map; until then every title falls back to the
     * destination's label.
     */
    private var configurations: Map<Int, ActivityConfiguration> = emptyMap()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = (application as VallelixApplication).graph
        // The signed-in user and the network are read from the server before the screens need them.
        graph.sharedStorageUtils.networkEid?.let { networkEid ->
            disposables += graph.loadSessionUseCase.execute(networkEid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, { ErrorHandler.handleError(this, it) })
        }
        setContentView(R.layout.activity_main)
        // The NavHostFragment exists only once setContentView has inflated the layout, so the
        // controller must be looked up after that call.
        navController = (supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
        navController.addOnDestinationChangedListener { _, destination, _ -> showTitle(destination) }
        ViewModelProvider(this, graph.viewModelFactory).get(FragmentBridgeViewModel::class.java)
            .observeActivityConfiguration(this) {
                // A new configuration map can change the title of the screen already shown, so the
                // title is applied again to the current destination.
                configurations = it
                navController.currentDestination?.let(::showTitle)
            }
    }

    override fun onDestroy() {
        // Clearing the disposables keeps the session load's error callback, which refers to this
        // activity, from running after the activity is destroyed.
        disposables.clear()
        super.onDestroy()
    }

    private fun showTitle(destination: NavDestination) {
        // A configured title takes precedence; a destination with no configuration shows its
        // label, which may be null.
        supportActionBar?.title = configurations[destination.id]?.titleFragment ?: destination.label
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu items reuse the destination ids, so onOptionsItemSelected matches on them and
        // navigates to the same id.
        menu.add(Menu.NONE, R.id.aboutScreen, Menu.NONE, R.string.SETTINGS_ABOUT_TITLE)
        menu.add(Menu.NONE, R.id.customPage, Menu.NONE, R.string.CUSTOM_PAGE_TITLE)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.aboutScreen -> true.also { navController.navigate(R.id.aboutScreen) }
        R.id.customPage -> true.also {
            navController.navigate(R.id.customPage, bundleOf("pageEid" to "page"))
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun openNewFeaturesScreen() {
        navController.navigate(R.id.newFeatures)
    }

    /** Edit opens the task edit screen on the task; duplicate opens it filled from the task, saving a new one. */
    override fun performTaskOperation(operation: TaskOperation) {
        // The when is used as a value and has no else branch, so it must cover every kind of
        // TaskOperation, and adding a new kind requires a branch here.
        val arguments = when (operation) {
            is TaskOperation.Edit -> bundleOf("taskEid" to operation.taskEid, "duplicate" to false)
            is TaskOperation.Duplicate -> bundleOf("taskEid" to operation.taskEid, "duplicate" to true)
        }
        navController.navigate(R.id.taskEdit, arguments)
    }
}
