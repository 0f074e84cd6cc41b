/*
 * Cancels one agent job on the server, using the id taken from its JSON, and then reloads the job
 * list.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.AtlasApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AntigravityJobCancel(
    private val atlasApi: AtlasApi,
    private val job: JSONObject,
    private val scope: CoroutineScope,
    private val authOk: MutableState<Boolean>,
    private val statusText: MutableState<String?>,
    private val jobs: MutableState<List<JSONObject>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiver: CoroutineScope) {
        // The cancel result is not checked, so the list is reloaded even if cancelling fails.
        atlasApi.cancelAntigravityJob(job.optString("id"))
        refreshAgentJobs(scope, atlasApi, authOk, statusText, jobs)
    }
}
