/*
 * Gives the progress bar uploaded bytes over total bytes, clamped to 0..1; for example, 50 of 200
 * gives 0.25, and a zero total gives 0.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.State
import com.qualevel.neural.backup.BackupProgress

internal class BackupUploadFraction(private val progress: State<BackupProgress>) : () -> Float {
    override fun invoke(): Float {
        val total = progress.value.totalBytes
        return if (total > 0) (progress.value.uploadedBytes.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
    }
}
