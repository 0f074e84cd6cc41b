/*
 * Holds the server-monitoring screen state in one StateFlow, seeded from the repository's cached
 * overview and the current time, and changed only through ServerStateReducer functions.
 * startMonitoring runs one overview load and then two polling loops under a single job: overviews
 * every 15 seconds with extra backoff after failures, and GPU readings every 1 or 3 seconds.
 * refresh and startWorkout also trigger loads, and a mutex keeps overview fetches from
 * overlapping. The monitoring job is cancelled when the ViewModel is cleared.
 */
package com.qualevel.neural.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.qualevel.neural.data.monitoring.MonitoringRepository
import com.qualevel.neural.data.monitoring.MonitoringResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServerViewModel(
    private val repository: MonitoringRepository,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {
    // Cached data is shown immediately, before any network load.
    private val _state = MutableStateFlow(ServerStateReducer.initial(repository.getCachedOverview(), nowMillis()))
    val state: StateFlow<ServerUiState> = _state

    // Parent of both polling loops, so cancelling it stops both.
    private var monitoringJob: Job? = null
    private val overviewMutex = Mutex()

    fun startMonitoring() {
        // Makes repeated calls harmless while monitoring is already running.
        if (monitoringJob?.isActive == true) return
        monitoringJob = viewModelScope.launch {
            loadOverview()
            val overviewLoop = launch { overviewPollingLoop() }
            val gpuLoop = launch { gpuPollingLoop() }
            // Joining keeps the parent job active while the loops run, so the isActive guard keeps
            // working.
            overviewLoop.join()
            gpuLoop.join()
        }
    }

    fun stopMonitoring() {
        monitoringJob?.cancel()
        monitoringJob = null
    }

    // Runs outside monitoringJob, so stopMonitoring does not cancel a refresh that is already in
    // flight.
    fun refresh() {
        viewModelScope.launch {
            loadOverview()
        }
    }

    fun startWorkout(rounds: Int = 6) {
        // Blocks a second workout request until the first one gets a result.
        if (_state.value.workoutBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(workoutBusy = true, workoutMessage = "Starting GPU workout…")
            when (val result = repository.startGpuWorkout(rounds)) {
                is MonitoringResult.Error -> {
                    _state.value = _state.value.copy(workoutBusy = false, workoutMessage = result.message)
                    return@launch
                }
                is MonitoringResult.Success -> {
                    _state.value = _state.value.copy(
                        workoutBusy = false,
                        workoutMessage = "Workout running — watch GPU % climb",
                    )
                    // Loads GPU data and the overview right away, so the workout shows without
                    // waiting for the next poll.
                    loadGpu()
                    loadOverview()
                }
            }
        }
    }

    private suspend fun overviewPollingLoop() {
        while (true) {
            delay(15_000L)
            val success = loadOverview()
            // retryAttempt is read after the failure has been written to the state.
            val attempt = if (success) 0 else _state.value.retryAttempt
            // A failed load waits an extra backoff before the regular interval.
            if (!success) delay(RetryBackoff.delayMillis(attempt))
        }
    }

    private suspend fun gpuPollingLoop() {
        // Starts later than the first overview load, so the overview check below usually has data.
        delay(2_500L)
        while (true) {
            val overview = _state.value.overview
            // The interval comes from the overview state before the delay. For example, with
            // workoutRunning true the loop polls every 1 second instead of every 3.
            val poll = if (overview?.workoutRunning == true) {
                1_000L
            } else {
                3_000L
            }
            delay(poll)
            // GPU data is only loaded once an overview exists.
            if (_state.value.overview != null) {
                loadGpu()
                // Freshness is recomputed on every GPU tick, even when the GPU fetch fails.
                _state.value = ServerStateReducer.refreshFreshness(_state.value, nowMillis())
            }
        }
    }

    // The mutex stops refresh, startWorkout and the polling loop from running overlapping overview
    // fetches. A call waits until the current fetch finishes.
    private suspend fun loadOverview(): Boolean = overviewMutex.withLock {
        _state.value = ServerStateReducer.loading(_state.value)
        when (val result = repository.fetchOverview()) {
            is MonitoringResult.Success -> {
                _state.value = ServerStateReducer.overviewSuccess(_state.value, result.value)
                true
            }
            is MonitoringResult.Error -> {
                _state.value = ServerStateReducer.failure(_state.value, result.message, nowMillis())
                false
            }
        }
    }

    private suspend fun loadGpu() {
        when (val result = repository.fetchGpu()) {
            is MonitoringResult.Success -> {
                _state.value = ServerStateReducer.gpuSuccess(_state.value, result.value, nowMillis())
            }
            is MonitoringResult.Error -> Unit
        }
    }

    override fun onCleared() {
        stopMonitoring()
    }

    class Factory(
        private val repository: MonitoringRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other ViewModel class fails here with IllegalArgumentException instead of a bad
            // cast.
            require(modelClass.isAssignableFrom(ServerViewModel::class.java))
            return ServerViewModel(repository) as T
        }
    }
}
