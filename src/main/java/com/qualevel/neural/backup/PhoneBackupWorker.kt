/*
 * Runs a phone backup as a WorkManager coroutine job in the foreground. It first skips when a
 * non-manual run finds automatic backup off, no account is set, or the installation guard denies
 * capabilities; it then enters the foreground and calls the repository's runBackup. While that
 * runs, a child coroutine mirrors each repository progress value into work progress and the
 * notification. Results map to success, a bounded retry, or failure carrying an error.
 */
package com.qualevel.neural.backup

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.qualevel.neural.AtlasApp
import com.qualevel.neural.R
import com.qualevel.neural.data.InstallationLockGuard
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * WorkManager entry point for phone backups, run as a foreground service.
 */
class PhoneBackupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as AtlasApp
        val manual = inputData.getBoolean(KEY_MANUAL, false)

        // Only scheduled runs respect the automatic mode; a manual run goes ahead even when it is
        // OFF.
        if (!manual) {
            val automatic = app.settingsStore.backupAutomaticModeFlow.first()
            if (automatic == BackupAutomaticMode.OFF) return Result.success()
        }
        val accountId = app.settingsStore.currentAccountId()
        // Skips return success rather than failure, so WorkManager schedules no retry for them.
        if (accountId.isBlank()) return Result.success()
        if (InstallationLockGuard.deniesCapabilities) return Result.success()

        try {
            setForeground(foregroundInfo(BackupProgress(message = "Preparing phone backup\u2026")))
        } catch (e: Exception) {
            // Rethrown so that cancellation propagates instead of being turned into a retry or
            // failure.
            if (e is CancellationException) throw e
            return retryOrFail("Could not start background backup: ${e.message.orEmpty()}")
        }

        // coroutineScope waits for its children, so the collector must be cancelled in finally
        // before the result can return.
        return coroutineScope {
            val progressMirror = launch {
                app.phoneBackupRepository.progress.collect { progress ->
                    setProgress(progress.toWorkData())
                    // Reposting the foreground info with the same id updates the notification in
                    // place.
                    setForeground(foregroundInfo(progress))
                }
            }
            try {
                when (val result = app.phoneBackupRepository.runBackup()) {
                    BackupRunResult.Success -> Result.success()
                    is BackupRunResult.Retry -> retryOrFail(result.message)
                    is BackupRunResult.Failure -> Result.failure(
                        Data.Builder().putString("error", result.message.take(500)).build()
                    )
                }
            } catch (e: CancellationException) {
                // The run was cancelled; record that before rethrowing.
                app.phoneBackupRepository.markBackupCancelled()
                throw e
            } finally {
                // Runs on success, failure and cancellation alike, so the progress mirror never
                // outlives the backup call.
                progressMirror.cancel()
            }
        }
    }

    /** Expedited runs before Android 12 start as a foreground service with this notification. */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foregroundInfo(BackupProgress(message = "Preparing phone backup\u2026"))

    private fun foregroundInfo(progress: BackupProgress): ForegroundInfo {
        val notification = buildNotification(progress)
        // The constructor that names a data-sync service type is only used from Android 10 (Q) up.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    private fun buildNotification(progress: BackupProgress): Notification =
        NotificationCompat.Builder(applicationContext, "atlas_phone_backups")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Atlas phone backup")
            .setContentText(progress.notificationText())
            .setStyle(NotificationCompat.BigTextStyle().bigText(progress.notificationText()))
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .apply {
                // Scales to 0..10000. For example, 250 of 1000 bytes gives 250*10000/1000 = 2500,
                // and coerceIn caps values where uploaded exceeds total.
                if (progress.totalBytes > 0) {
                    setProgress(
                        PROGRESS_MAX,
                        (progress.uploadedBytes * PROGRESS_MAX / progress.totalBytes)
                            .coerceIn(0, PROGRESS_MAX.toLong()).toInt(),
                        false
                    )
                } else {
                    // With an unknown or zero total the bar is indeterminate, which also avoids
                    // dividing by zero.
                    setProgress(0, 0, true)
                }
            }
            // Lets the user stop a running backup from the notification.
            .addAction(
                0,
                "Cancel",
                WorkManager.getInstance(applicationContext).createCancelPendingIntent(id)
            )
            .build()

    /**
     * With MAX_ATTEMPTS 5, runAttemptCount 0 through 4 retries and count 5 fails.
     */
    private fun retryOrFail(message: String): Result =
        if (shouldRetryBackup(runAttemptCount)) Result.retry()
        else Result.failure(Data.Builder().putString("error", message.take(500)).build())

    /**
     * The masked hash of the work id keeps the id within 20000..24095 and stable for the whole
     * run, so each update replaces the same notification.
     */
    private val notificationId: Int
        get() = NOTIFICATION_ID_BASE + (id.hashCode() and NOTIFICATION_ID_MASK)

    companion object {
        const val KEY_MANUAL = "manual"
        // Attempts before a failing run is given up.
        const val MAX_ATTEMPTS = 5
        private const val NOTIFICATION_ID_BASE = 20_000
        private const val NOTIFICATION_ID_MASK = 0x0FFF
        private const val PROGRESS_MAX = 10_000
    }
}
