/*
 * Pairs a storage status with a backup status as one value.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.server.BackupStatus
import com.qualevel.neural.data.server.StorageStatus

internal data class StorageBundle(
    val storage: StorageStatus,
    val backups: BackupStatus,
)
