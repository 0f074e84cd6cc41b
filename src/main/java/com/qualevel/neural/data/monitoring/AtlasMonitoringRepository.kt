/*
 * Serves monitoring data by calling AtlasApi and turning each ApiResult into a MonitoringResult.
 * Successful bodies go to MonitoringParser. API errors keep their message and code, while parse
 * failures become errors with no code. Only an overview that parses successfully is stored in the
 * cache, and getCachedOverview returns that cache without a network call.
 */
package com.qualevel.neural.data.monitoring

import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi

class AtlasMonitoringRepository(
    private val api: AtlasApi,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) : MonitoringRepository {

    /**
     * Volatile, so an overview written after a fetch is visible to readers on other threads. It
     * stays null until the first overview parses.
     */
    @Volatile
    private var cache: ServerOverview? = null

    override fun getCachedOverview(): ServerOverview? = cache

    override suspend fun fetchOverview(): MonitoringResult<ServerOverview> {
        return when (val result = api.serverOverview()) {
            is ApiResult.Error -> MonitoringResult.Error(result.message, result.code)
            is ApiResult.Success -> {
                // The injected clock stamps the overview when it is parsed, so tests can pass a
                // fixed nowMillis. A failed parse leaves the previous cache untouched.
                MonitoringParser.parseOverview(result.body, nowMillis())
                    .fold(
                        onSuccess = { overview ->
                            cache = overview
                            MonitoringResult.Success(overview)
                        },
                        onFailure = { error ->
                            MonitoringResult.Error(
                                "Invalid server overview: ${error.message ?: "malformed response"}"
                            )
                        },
                    )
            }
        }
    }

    /**
     * GPU status is never cached, unlike the overview.
     */
    override suspend fun fetchGpu(): MonitoringResult<GpuStatus> {
        return when (val result = api.gpuStatus()) {
            is ApiResult.Error -> MonitoringResult.Error(result.message, result.code)
            is ApiResult.Success -> {
                MonitoringParser.parseGpu(result.body)
                    .fold(
                        onSuccess = { gpu -> MonitoringResult.Success(gpu) },
                        onFailure = { error ->
                            MonitoringResult.Error(
                                "Invalid GPU status: ${error.message ?: "malformed response"}"
                            )
                        },
                    )
            }
        }
    }

    /**
     * Only whether the API call succeeded matters here; any response body is discarded.
     */
    override suspend fun startGpuWorkout(rounds: Int): MonitoringResult<Unit> {
        return when (val result = api.startGpuWorkout(rounds)) {
            is ApiResult.Success -> MonitoringResult.Success(Unit)
            is ApiResult.Error -> MonitoringResult.Error(result.message, result.code)
        }
    }
}
