/*
 * Bundles four nullable status sections, each of which can be null on its own, so readers must
 * check every field separately.
 */
package com.qualevel.neural.data.server

data class ServerManagementStatus(
    val models: ModelInventory?,
    val storage: StorageStatus?,
    val backups: BackupStatus?,
    val assessment: ModelAssessment?,
)
