package com.vallelix.testing

import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.VallelixApplication
import com.vallelix.stubs.bus.TestBroker
import com.vallelix.ui.activities.MainActivity
import nl.vallelix.candid.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The app as it starts: the stand-in API server (seeded with [initialData]) and MQTT broker on
 * 127.0.0.1, the settings pointing the app at them, and MainActivity launched on network n1.
 */
class AppRun(initialData: String?) : AutoCloseable {
    /**
     * The broker starts first, because its URL feeds both the fixture and the property set below.
     */
    private val emitterUrl = TestBroker.start()
    val fixture = ServerFixture(initialData, emitterUrl)
    val app = RuntimeEnvironment.getApplication() as VallelixApplication
    val activity: MainActivity

    init {
        // Set before the activity is built, so that MainActivity starts against these servers.
        System.setProperty("vallelix.apiBaseUrl", fixture.baseUrl)
        System.setProperty("vallelix.emitterUrl", emitterUrl)
        // The account is the fixture's active user, so the signed-in user exists in the seeded
        // data.
        app.graph.sharedStorageUtils.apply { networkEid = "n1"; accountId = fixture.server.activeUserEid }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    val navController get() = (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    fun open(destination: Int, vararg arguments: Pair<String, Any>) {
        navController.navigate(destination, bundleOf(*arguments))
        idle()
    }

    /**
     * Runs only what is already queued on the main looper; work posted later from other threads
     * needs another idle, hence await's loop.
     */
    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper until [check] holds, for at most ten seconds. */
    fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling before each check lets the first check see queued work.
            idle()
            if (check()) return
            // Fails after ten seconds with the screen's texts, to show what was there instead.
            assertTrue("timed out; the screen shows:\n${shown()}", System.currentTimeMillis() < end)
            // The short sleep gives background threads time to post their results.
            Thread.sleep(10)
        }
    }

    /** The visible texts of [root] (the activity's window by default), one a line; checked boxes marked [x]. */
    fun shown(root: View = activity.window.decorView): String = texts(root).joinToString("\n")

    private fun texts(view: View): List<String> = when {
        // A hidden view hides its whole subtree from shown() and find().
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Must come before the TextView case: a CompoundButton is a TextView, and its checked
        // state would otherwise be lost.
        view is CompoundButton -> listOf((if (view.isChecked) "[x] " else "[ ] ") + view.text)
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** The first visible view showing [text]. */
    fun find(text: String, root: View = activity.window.decorView): View? = when {
        !root.isShown -> null
        // The whole text must match; a substring is not enough.
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(text, root.getChildAt(it)) }
        else -> null
    }

    /** The activity's view [id]. */
    fun view(id: Int): View = activity.findViewById(id)!!

    /** Clicks view [id] in the [index]th row of the list [listId]. */
    fun clickInRow(listId: Int, index: Int, id: Int) {
        // index counts the rows laid out on screen, not adapter positions.
        activity.findViewById<RecyclerView>(listId)!!.getChildAt(index).findViewById<View>(id)!!.performClick()
        idle()
    }

    /** Picks item [index] of the list dialog last shown, or presses its OK button with no index. */
    fun answerDialog(index: Int? = null) {
        // Idling first makes sure a dialog opened by the previous click is the latest one.
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (index == null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() else dialog.listView.performItemClick(null, index, 0)
        idle()
    }

    /** The action bar's menu item [id], as the screen made it. */
    fun menuItem(id: Int): MenuItem? = toolbar(activity.window.decorView)?.menu?.findItem(id)

    fun clickMenuItem(id: Int) = toolbar(activity.window.decorView)!!.menu.performIdentifierAction(id, 0)

    /**
     * Depth first: the first Toolbar met in child order wins.
     */
    private fun toolbar(view: View): Toolbar? = view as? Toolbar
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { toolbar(group.getChildAt(it)) } }

    val destination get() = navController.currentDestination?.id

    override fun close() {
        fixture.close()
        TestBroker.stop()
    }
}
