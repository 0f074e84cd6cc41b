package com.qualevel.neural.data

/**
 * Returns the health check result unchanged, including errors.
 */
private suspend fun AuthRepository.pingForExchangeLocked(): ApiResult = atlasApi.pingHealth()
