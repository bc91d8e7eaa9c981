/*
 * Drives the weather screen through one state flow. Loading runs a repository fetch in
 * viewModelScope and turns the result into Success or Error. A one-minute ticker recomputes the
 * staleness fields of whichever Success is current. Both paths write _uiState and use
 * computeStaleness, so the stale flag and notice follow the same one-hour rule. Construction
 * starts the first load and the ticker, and clearing the ViewModel stops the ticker.
 */
package com.lorvirex.realfeel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvirex.realfeel.data.WeatherRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RealFeelViewModel(
    private val repository: WeatherRepository = WeatherRepository(),
) : ViewModel() {

    private val _uiState = MutableStateFlow<RealFeelUiState>(RealFeelUiState.Loading)
    val uiState: StateFlow<RealFeelUiState> = _uiState.asStateFlow()

    private var tickerJob: Job? = null

    init {
        loadWeather(isRefresh = false)
        startStalenessTicker()
    }

    /** Manual refresh. */
    fun refresh() = loadWeather(isRefresh = true)

    private fun loadWeather(isRefresh: Boolean) {
        viewModelScope.launch {
            // This snapshot is taken before the fetch, and the failure branch restores it, so a
            // failed refresh falls back to the data that was shown before the request.
            val current = _uiState.value
            // A refresh while the state is Loading or Error matches neither branch, so the state
            // stays unchanged until the fetch completes.
            if (current is RealFeelUiState.Success && isRefresh) {
                _uiState.value = current.copy(isRefreshing = true)
            } else if (!isRefresh) {
                _uiState.value = RealFeelUiState.Loading
            }

            repository.fetchWeather()
                .onSuccess { data ->
                    val (stale, notice) = computeStaleness(data.fetchedAtEpochMs)
                    _uiState.value = RealFeelUiState.Success(
                        weather = data, isRefreshing = false, isStale = stale, staleNotice = notice,
                    )
                }
                .onFailure { error ->
                    // Keep showing cached data if we have it; otherwise a single Error, no retry loop.
                    if (current is RealFeelUiState.Success) {
                        _uiState.value = current.copy(isRefreshing = false)
                    } else {
                        _uiState.value = RealFeelUiState.Error(
                            error.localizedMessage
                                ?: "Couldn't reach the weather — tap to retry"
                        )
                    }
                }
        }
    }

    /** Re-evaluate staleness every minute. */
    private fun startStalenessTicker() {
        tickerJob?.cancel()
        tickerJob = viewModelScope.launch {
            while (true) {
                delay(60_000L)
                val state = _uiState.value
                if (state is RealFeelUiState.Success) {
                    val (stale, notice) = computeStaleness(state.weather.fetchedAtEpochMs)
                    // Writes only when the flag or notice actually changes, for example when the
                    // notice moves from 1 hour to 2 hours.
                    if (stale != state.isStale || notice != state.staleNotice) {
                        _uiState.value = state.copy(isStale = stale, staleNotice = notice)
                    }
                }
            }
        }
    }

    private fun computeStaleness(fetchedAtEpochMs: Long): Pair<Boolean, String> {
        val ageMs = System.currentTimeMillis() - fetchedAtEpochMs
        val oneHourMs = 60L * 60L * 1000L
        // Data must be strictly older than an hour, so exactly 60 minutes is not stale. Hours are
        // rounded down, so 150 minutes gives 2.
        return if (ageMs > oneHourMs) {
            val hours = (ageMs / oneHourMs).toInt()
            val notice = if (hours <= 1) "Last updated 1 hour ago — tap to refresh."
            else "Last updated $hours hours ago — tap to refresh."
            true to notice
        } else false to ""
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the endless ticker loop when the ViewModel is cleared.
        tickerJob?.cancel()
    }
}
