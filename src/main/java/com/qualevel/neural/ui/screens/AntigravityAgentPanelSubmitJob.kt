/*
 * Submits the agent prompt as a server job and feeds the outcome back into shared Compose state.
 * The trimmed prompt goes to the API. On success the input is cleared, a queued status is shown,
 * the job list is reloaded and the caller is notified. On error only a status message is shown and
 * the sign-in flag is dropped.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AntigravityAgentPanelSubmitJob(
    private val atlasApi: AtlasApi,
    private val onChanged: () -> Unit,
    private val prompt: MutableState<String>,
    private val statusText: MutableState<String?>,
    private val scope: CoroutineScope,
    private val authOk: MutableState<Boolean>,
    private val jobs: MutableState<List<JSONObject>>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiver: CoroutineScope) {
        val result = atlasApi.createAntigravityJob(prompt.value.trim())
        if (result is ApiResult.Success) {
            prompt.value = ""
            // A missing or null body still yields the text "Job queued: " with an empty id.
            statusText.value = "Job queued: ${result.json?.optString("id") ?: ""}"
            refreshAgentJobs(
                scope,
                atlasApi,
                authOk,
                statusText,
                jobs
            )
            onChanged()
        } else if (result is ApiResult.Error) {
            statusText.value =
                if (result.code == 401 || result.message.contains("authentication", ignoreCase = true)) {
                    "Sign in to your Atlas account first (Account tab), then tap Run on server."
                } else {
                    result.message
                }
            // Any error, authentication-related or not, marks the session as not signed in.
            authOk.value = false
        }
        // Reached after both branches, so the busy flag set by the caller is released whether or
        // not the submit worked.
        busy.value = false
    }
}
