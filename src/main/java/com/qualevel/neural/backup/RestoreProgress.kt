/*
 * Immutable snapshot of restore state; the defaults describe a restore that is not running and not
 * verified.
 */
package com.qualevel.neural.backup

data class RestoreProgress(
    val running: Boolean = false,
    val fileName: String = "",
    val message: String = "",
    val verified: Boolean = false
)
