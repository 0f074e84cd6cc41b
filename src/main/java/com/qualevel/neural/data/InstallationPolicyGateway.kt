/*
 * Sends one heartbeat and returns the server's authoritative policy or an error.
 */
package com.qualevel.neural.data

interface InstallationPolicyGateway {
    suspend fun heartbeat(request: InstallationHeartbeat): TypedApiResult<AuthoritativeInstallationPolicy>
}
