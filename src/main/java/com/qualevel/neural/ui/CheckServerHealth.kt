/*
 * Runs a single health ping against the Atlas server and returns its result.
 */
package com.qualevel.neural.ui

import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi

internal suspend fun checkServerHealth(api: AtlasApi): ApiResult = api.pingHealth()
