package com.qualevel.neural.data.server

import com.qualevel.neural.data.TypedApiResult

/** Models, storage and server backups of the Atlas host. */
interface ServerManagementRepository {
    suspend fun models(): TypedApiResult<ModelInventory>
    suspend fun storage(): TypedApiResult<StorageStatus>
    suspend fun backups(): TypedApiResult<BackupStatus>
    suspend fun latestAssessment(): TypedApiResult<ModelAssessment>
    suspend fun pull(name: String, confirmed: Boolean): TypedApiResult<ModelJob>
    suspend fun unload(name: String, confirmed: Boolean): TypedApiResult<Unit>
    suspend fun delete(name: String, confirmed: Boolean): TypedApiResult<Unit>
}
