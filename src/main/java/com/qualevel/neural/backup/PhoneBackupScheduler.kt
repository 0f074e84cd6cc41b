/*
 * Enqueues PhoneBackupWorker through WorkManager under two unique names: a daily periodic job and
 * a one-off manual run. The periodic job runs only on an unmetered network while charging. The
 * manual run needs just a connection and carries a manual flag in its input data.
 */
package com.qualevel.neural.backup

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PhoneBackupScheduler {
    /**
     * Fixed unique names mean repeated calls replace or keep existing work rather than stacking
     * duplicates.
     */
    private const val PERIODIC_NAME = "atlas-phone-backup-periodic"
    private const val MANUAL_NAME = "atlas-phone-backup-manual"

    fun setAutomatic(context: Context, mode: BackupAutomaticMode) {
        val workManager = WorkManager.getInstance(context)
        // OFF cancels only the periodic job; a queued manual run is left alone.
        if (mode == BackupAutomaticMode.OFF) {
            workManager.cancelUniqueWork(PERIODIC_NAME)
            return
        }
        // Every mode other than OFF builds this same 24-hour request.
        val builder = PeriodicWorkRequest.Builder(PhoneBackupWorker::class.java, 24, TimeUnit.HOURS)
        builder.setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresCharging(true)
                .build()
        )
        // Failed runs retry after 30 seconds, with the delay doubling on each further retry.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        // UPDATE applies the new settings to an existing periodic job instead of cancelling and
        // re-enqueueing it.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            builder.build()
        )
    }

    fun runNow(context: Context) {
        val data = Data.Builder().putBoolean(PhoneBackupWorker.KEY_MANUAL, true).build()
        val request = OneTimeWorkRequest.Builder(PhoneBackupWorker::class.java)
            .setInputData(data)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        // KEEP drops this request while an earlier manual run is still pending or running.
        WorkManager.getInstance(context).enqueueUniqueWork(MANUAL_NAME, ExistingWorkPolicy.KEEP, request)
    }

    fun cancelAll(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(MANUAL_NAME)
    }
}
