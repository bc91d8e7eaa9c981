/*
 * Runs the whole activity under Robolectric against a local HTTPS forecast server and checks what
 * the screen shows through the first load, a failure, a refresh, stale data and the music's
 * lifecycle. The server answers requests in queue order, so each test queues all its responses
 * before launching: the first response serves the launch load and later ones serve taps. tearDown
 * closes the scenario, so every test must call launch.
 */
package com.lorvirex.realfeel

import android.media.AudioTrack
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

/** The app against a local forecast server. Its code reads the looper's clock, so an hour can pass. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lorvirex.realfeel"])
class MainActivityTest {

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A fresh server for each test binds the fixed port 443, so tests cannot overlap and the
     * server must shut down between them.
     */
    private val server = forecastServer()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() {
        server.shutdown()
        scenario.close()
    }

    private fun launch(vararg responses: MockResponse) {
        responses.forEach(server::enqueue)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls the composition for up to ten seconds until some node contains the text, and fails the
     * test on timeout.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches every indeterminate progress indicator, so both the first-load spinner and the small
     * refresh spinner count.
     */
    private val spinning = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    private fun spinner() = compose.onNode(spinning)

    @Test fun launchShowsASpinnerThenTheReport() {
        // The two-second body delay keeps the load in progress long enough for the spinner check
        // to see it.
        launch(forecast(97, 101).setBodyDelay(2, TimeUnit.SECONDS))
        spinner().assertExists()
        waitFor("101°")
        for (text in listOf("Thermometer: 97°", "Feels warmer than the thermometer says.",
            "Dangerously hot — shade, water, and breaks.", "Overcast · Humidity 40% · Wind 5 mph", "No coat needed.",
            "Tonight after dark: --°", "Dry all day.", "Updated ")) {
            compose.onNodeWithText(text, substring = true).assertExists()
        }
        spinner().assertDoesNotExist()
    }

    @Test fun aFailedFirstLoadShowsOneErrorAndATapRetries() {
        // The 500 answers the launch load, and the second response waits in the queue for the
        // retry tap.
        launch(MockResponse().setResponseCode(500), forecast(70, 68))
        waitFor("HTTP 500")
        spinner().assertDoesNotExist()
        compose.onNodeWithText("HTTP 500", substring = true).performClick()
        waitFor("68°")
    }

    @Test fun refreshShowsASpinnerThenNewDataAndAFailureKeepsTheData() {
        launch(forecast(70, 68), forecast(80, 82).setBodyDelay(2, TimeUnit.SECONDS), MockResponse().setResponseCode(500))
        waitFor("68°")
        compose.onNodeWithText("Refresh").performScrollTo().performClick()
        spinner().assertExists()
        waitFor("82°")
        compose.onNodeWithText("Refresh").performScrollTo().performClick()
        // Waiting for the third request and for no spinner makes sure the failing refresh has
        // finished before the test checks that 82° stays on screen.
        compose.waitUntil(10_000) { server.requestCount == 3 && compose.onAllNodes(spinning).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("82°").assertExists()
    }

    @Test fun staleDataNudgesAndATapRefreshes() {
        launch(forecast(70, 68), forecast(71, 69))
        waitFor("68°")
        // At 59 minutes after the load the data is not yet stale. A further 62 minutes, 121 in
        // all, makes the notice read "2 hours ago".
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES)
        compose.onNodeWithText("Last updated", substring = true).assertDoesNotExist()
        ShadowLooper.idleMainLooper(62, TimeUnit.MINUTES)
        compose.onNodeWithText("Last updated 2 hours ago — tap to refresh.").performClick()
        waitFor("69°")
        compose.onNodeWithText("Last updated", substring = true).assertDoesNotExist()
    }

    private fun playingTrack(): Pair<AudioTrack, ByteArray> {
        var written: Pair<AudioTrack, ByteArray>? = null
        // The shadow reports the track and bytes of each write, so the last write captured is the
        // music loop that the player hands to its track.
        ShadowAudioTrack.addAudioDataListener { track, bytes, _ -> written = track to bytes }
        // A failing load is enough, because music starts on resume whatever the forecast.
        // ActivityScenario.launch returns once the activity is resumed, and by then the write has
        // happened.
        launch(MockResponse().setResponseCode(500))
        return written!!
    }

    @Test fun musicPlaysInFrontPausesBehindAndIsReleased() {
        val (track, samples) = playingTrack()
        assertTrue(samples.any { it != 0.toByte() })
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        // STARTED takes the activity out of the front and must pause the track. RESUMED plays it
        // again, and DESTROYED releases it, which leaves the track uninitialized.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.playState)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        scenario.moveToState(Lifecycle.State.DESTROYED)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
    }

    @Test fun theMusicControlMutesAndUnmutes() {
        val (track, _) = playingTrack()
        // The label shows the current state, so "Music on" is the button to tap to mute.
        compose.onNodeWithText("Music on").performClick()
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.playState)
        compose.onNodeWithText("Music off").performClick()
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        compose.onNodeWithText("Music on").assertExists()
    }
}
