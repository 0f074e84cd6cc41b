package com.qualevel.neural.data

/**
 * Passes the health check result through as is, including errors.
 */
private suspend fun AuthRepository.pingForSignIn(): ApiResult = atlasApi.pingHealth()
