/*
 * Outcome of an update check: current, update available, or failure.
 */
package com.qualevel.neural.update

sealed class UpdateCheckResult {
    object UpToDate : UpdateCheckResult()
    data class Available(val info: UpdateInfo) : UpdateCheckResult()
    data class Failed(val message: String) : UpdateCheckResult()
}
