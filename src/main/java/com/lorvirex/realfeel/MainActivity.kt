/*
 * Shows the Compose weather screen and ties a WeatherSynthPlayer to this activity's lifecycle. It
 * creates the player in onCreate, forwards resume and pause, and releases it in onDestroy. The
 * view model's UI state and the player's mute flag are collected into RealFeelScreen, and the
 * screen's music and refresh callbacks go back to them.
 */
package com.lorvirex.realfeel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.lorvirex.realfeel.audio.WeatherSynthPlayer
import com.lorvirex.realfeel.ui.RealFeelScreen
import com.lorvirex.realfeel.ui.RealFeelViewModel
import com.lorvirex.realfeel.ui.theme.RealFeelTheme

/**
 * Main Activity for the app. Hosts the Jetpack Compose UI.
 *
 * Responsibilities:
 *  - Start and release the [WeatherSynthPlayer] with the Activity lifecycle.
 *  - Observe [RealFeelViewModel] state and pass it down to [RealFeelScreen].
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent reads it, so any access before onCreate throws.
     */
    private lateinit var synthPlayer: WeatherSynthPlayer
    /**
     * The viewModels() delegate keeps this instance across configuration changes, but the player
     * is rebuilt on each onCreate.
     */
    private val viewModel: RealFeelViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        synthPlayer = WeatherSynthPlayer(this)

        setContent {
            RealFeelTheme {
                // Collecting the flow recomposes the screen whenever the flow emits.
                val uiState by viewModel.uiState.collectAsState()
                val isMusicMuted by synthPlayer.isMuted.collectAsState()

                RealFeelScreen(
                    uiState = uiState,
                    isMusicMuted = isMusicMuted,
                    onToggleMusic = { synthPlayer.toggleMute() },
                    onRefresh = { viewModel.refresh() }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        synthPlayer.onResume()
    }

    override fun onPause() {
        super.onPause()
        synthPlayer.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each activity instance owns its own player, so every player built in onCreate is
        // released here.
        synthPlayer.release()
    }
}
