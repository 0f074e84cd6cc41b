/*
 * Loads one agent job's detail by its id and places its output text in the selected-result state
 * for display.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AntigravityJobDetailLoader(
    private val atlasApi: AtlasApi,
    private val job: JSONObject,
    private val selectedResult: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiver: CoroutineScope) {
        val detail = atlasApi.antigravityJob(job.optString("id"))
        if (detail is ApiResult.Success) {
            // The output comes from "result", falling back to "error" when that is blank. For
            // example, "" with "timeout" gives "timeout".
            val result =
                detail.json
                    ?.optString("result")
                    .orEmpty()
                    .ifBlank { detail.json?.optString("error").orEmpty() }
            // If both fields are blank or the body is null, a placeholder is shown instead.
            selectedResult.value = result.ifBlank { "No output yet." }
        } else if (detail is ApiResult.Error) {
            // On failure the error message itself is shown in the output view.
            selectedResult.value = detail.message
        }
    }
}
