/*
 * Pairs used bytes with a byte limit.
 */
package com.qualevel.neural.backup

data class BackupQuota(
    val usedBytes: Long = 0,
    val limitBytes: Long = 0,
) {
    /**
     * Clamped at zero, so 12 used against a limit of 10 gives 0.
     */
    val remainingBytes: Long
        get() = (limitBytes - usedBytes).coerceAtLeast(0)
}
