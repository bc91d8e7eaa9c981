/*
 * Draws the app's single screen from a RealFeelUiState: a header with the place name and a music
 * toggle, then a spinner while loading, a tappable error, or the weather report. It only reads
 * state and reports taps through onToggleMusic and onRefresh. The caller owns loading, refreshing
 * and muting, and recomposes the screen with new values. While a refresh runs, the old report
 * stays on screen, marked only by a small spinner beside the Refresh button.
 */
package com.lorvirex.realfeel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvirex.realfeel.data.VerdictType

/** The whole app: Greenville's weather in each [RealFeelUiState], and the music's mute control. */
@Composable
fun RealFeelScreen(
    uiState: RealFeelUiState,
    isMusicMuted: Boolean,
    onToggleMusic: () -> Unit,
    onRefresh: () -> Unit,
) {
    Surface(Modifier.fillMaxSize()) {
        // Scrolls so that the long report stays reachable on short screens; the tests scroll to
        // Refresh before tapping it.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Greenville", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // The label names the current state rather than the action, so a muted player
                // reads "Music off" and tapping it turns music on.
                TextButton(onClick = onToggleMusic) { Text(if (isMusicMuted) "Music off" else "Music on") }
            }
            // Only one of the three states shows below the header. Error has no separate button:
            // the message itself is the retry target, and it calls the same onRefresh as the
            // report's Refresh button.
            when (uiState) {
                RealFeelUiState.Loading -> CircularProgressIndicator()
                is RealFeelUiState.Error -> Text(
                    uiState.message,
                    Modifier.clickable(onClick = onRefresh),
                    color = MaterialTheme.colorScheme.error,
                )
                is RealFeelUiState.Success -> WeatherReport(uiState, onRefresh)
            }
        }
    }
}

/**
 * Emits a flat run of texts straight into the caller's Column, with no container of its own, so
 * every line takes that Column's 8 dp spacing and scrolls with it.
 */
@Composable
private fun WeatherReport(state: RealFeelUiState.Success, onRefresh: () -> Unit) {
    val weather = state.weather
    // While old data is shown, a stale notice sits above the report, and tapping it refreshes just
    // like the button does.
    if (state.isStale) {
        Text(
            state.staleNotice,
            Modifier.clickable(onClick = onRefresh),
            color = MaterialTheme.colorScheme.primary,
        )
    }
    Text("Real feel", style = MaterialTheme.typography.titleMedium)
    Text("${weather.realFeel}°", style = MaterialTheme.typography.displayLarge)
    Text("Thermometer: ${weather.actualTemp}°")
    Text(
        weather.verdict,
        color = when (weather.verdictType) {
            // Cooler reads blue and warmer reads orange; SAME keeps the theme's default text
            // color.
            VerdictType.COOLER -> Color(0xFF1565C0)
            VerdictType.WARMER -> Color(0xFFE65100)
            VerdictType.SAME -> Color.Unspecified
        },
    )
    // A null heatLine drops the line entirely instead of leaving an empty gap.
    weather.heatLine?.let { Text(it, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) }
    Text("${weather.weatherCondition} · Humidity ${weather.humidity}% · Wind ${weather.windSpeedMph} mph")
    Text(weather.coatAdvice.headline, style = MaterialTheme.typography.titleMedium)
    Text(weather.coatAdvice.detail)
    Text(weather.tonightLine)
    // Rain that is likely both tints and bolds this line; otherwise it keeps the default color and
    // weight.
    Text(
        weather.rainLine,
        color = if (weather.isRainLikely) MaterialTheme.colorScheme.secondary else Color.Unspecified,
        fontWeight = if (weather.isRainLikely) FontWeight.Bold else null,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Updated ${weather.updatedTimeFormatted}", Modifier.weight(1f))
        // Shows only while already-displayed data is being refreshed; the first load uses the
        // large spinner in RealFeelScreen instead. The tests find both spinners by their
        // indeterminate progress info.
        if (state.isRefreshing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        TextButton(onClick = onRefresh) { Text("Refresh") }
    }
}
