/*
 * Runs one run action chosen on a job card against the API, using the job's id and version. An
 * error is stored for display; success notifies the caller.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.data.jobs.AtlasJob
import kotlinx.coroutines.CoroutineScope

internal class JobCardActionRunner(
    private val action: String?,
    private val atlasApi: AtlasApi,
    private val projected: AtlasJob,
    private val onChanged: () -> Unit,
    private val actionError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiver: CoroutineScope) {
        val result =
            when (action) {
                "cancel" -> atlasApi.cancelRun(projected.id, projected.version)
                "retry" -> atlasApi.retryRun(projected.id, projected.version)
                // Schedules the run 15 minutes from now (epoch seconds).
                "schedule" -> atlasApi.scheduleRun(projected.id, projected.version, (System.currentTimeMillis() / 1000.0) + 15 * 60)
                else -> atlasApi.startRun(projected.id, projected.version)
            }
        if (result is TypedApiResult.Error) {
            actionError.value = result.message
        } else {
            onChanged()
        }
    }
}
