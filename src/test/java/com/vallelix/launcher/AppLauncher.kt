package com.vallelix.launcher

import com.vallelix.testing.AppRun
import java.io.File
import nl.vallelix.candid.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric (the host's part, not a test; left out of `mvn test`): the
 * stand-in servers, seeded from the JSON file named by vallelix.serverData, then MainActivity,
 * then the screen named by vallelix.screen (tasks, about, page or task:<eid>), and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        // When vallelix.serverData is unset, AppRun receives null instead of file contents.
        AppRun(System.getProperty("vallelix.serverData")?.let { File(it).readText() }).use { run ->
            val screen = System.getProperty("vallelix.screen", "tasks")
            // Any other value, including the default "tasks", opens no screen and leaves the one
            // MainActivity starts on.
            when {
                screen == "about" -> run.open(R.id.aboutScreen)
                screen == "page" -> run.open(R.id.customPage, "pageEid" to "page")
                screen.startsWith("task:") -> run.open(R.id.taskDetail, "taskEid" to screen.removePrefix("task:"))
            }
            // The screens load from the server in the background.
            repeat(100) { run.idle(); Thread.sleep(20) }
            println("== ${run.activity.supportActionBar?.title}\n${run.shown()}")
        }
    }
}
