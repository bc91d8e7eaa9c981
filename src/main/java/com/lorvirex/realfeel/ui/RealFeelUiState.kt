package com.lorvirex.realfeel.ui

import com.lorvirex.realfeel.data.WeatherData

/** What the screen is showing right now. State machine — no scattered flags. */
sealed interface RealFeelUiState {
    /** Initial fetch in flight, no prior data. */
    data object Loading : RealFeelUiState
    /** We have something to show — possibly from the stale cache. */
    data class Success(
        val weather: WeatherData,
        val isRefreshing: Boolean = false,
        /** True when [weather] is older than ~1 hour — show the nudge. */
        val isStale: Boolean = false,
        val staleNotice: String = "",
    ) : RealFeelUiState
    /** Zero data, first fetch failed — no endless spinner. */
    data class Error(val message: String) : RealFeelUiState
}
