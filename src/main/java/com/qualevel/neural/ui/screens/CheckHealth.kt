/*
 * Asks the Atlas API for a health ping and returns its result unchanged.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi

suspend fun checkHealth(api: AtlasApi): ApiResult {
    return api.pingHealth()
}
