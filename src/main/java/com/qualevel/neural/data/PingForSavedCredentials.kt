package com.qualevel.neural.data

/**
 * Returns the health ping result unchanged, errors included.
 */
private suspend fun AuthRepository.pingForSavedCredentials(): ApiResult = atlasApi.pingHealth()
