/*
 * Abstracts monitoring access with suspending fetches and a synchronous cached overview read that
 * may be null. A workout defaults to 6 rounds.
 */
package com.qualevel.neural.data.monitoring

interface MonitoringRepository {
    suspend fun fetchOverview(): MonitoringResult<ServerOverview>
    fun getCachedOverview(): ServerOverview?
    suspend fun fetchGpu(): MonitoringResult<GpuStatus>
    suspend fun startGpuWorkout(rounds: Int = 6): MonitoringResult<Unit>
}
