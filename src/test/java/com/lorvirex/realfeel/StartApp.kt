/*
 * Launches the activity on a 411×891 dp screen with native graphics and waits up to 30 seconds for
 * every spinner to vanish. It then prints each text on screen and saves a PNG of the window to
 * target/screenshot.png. It asserts nothing, so it fails only if loading never settles or a step
 * throws.
 */
package com.lorvirex.realfeel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The host's part of the app's start: stubs/start.sh runs it (surefire only when named) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        // Matching the empty string as a substring selects every node that has text; a node with
        // several texts prints them joined by commas.
        compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString()) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val screenshot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(screenshot))
            File("target/screenshot.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Destroying the activity releases the music player before the test ends.
        scenario.moveToState(Lifecycle.State.DESTROYED)
    }
}
