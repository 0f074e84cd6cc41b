package com.qualevel.neural.data

import kotlinx.coroutines.flow.Flow

interface AccountSessionStore {
    /**
     * Implementations without a stored server URL return the empty default.
     */
    suspend fun currentBaseUrl(): String = ""

    val authSessionFlow: Flow<String?>

    suspend fun saveAuthSession(value: String)

    suspend fun clearAuthSession()

    suspend fun completeAccountMigration()

    suspend fun forcePublicServer() {}

    suspend fun prepareSecureAccountTransport() {}

    suspend fun saveLoginCredentials(email: String, password: String) {}

    suspend fun savedLoginEmail(): String = ""

    suspend fun savedLoginPassword(): String = ""

    suspend fun clearLoginCredentials() {}

    /**
     * The default never calls ping and returns false, so stores without server selection never
     * switch servers.
     */
    suspend fun autoSelectReachableServer(ping: suspend () -> ApiResult): Boolean = false
}
