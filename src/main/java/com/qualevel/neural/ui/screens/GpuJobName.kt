/*
 * Gives a job's display name, or "job" when the name key is absent.
 */
package com.qualevel.neural.ui.screens

import org.json.JSONObject

internal object GpuJobName : (JSONObject) -> CharSequence {
    override fun invoke(it: JSONObject): CharSequence = it.optString("name", "job")
}
