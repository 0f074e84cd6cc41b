/*
 * Implements ServerManagementRepository by forwarding each call straight to AtlasApi, with no
 * caching, retries or mapping of results. Read calls return model inventory, storage, backups and
 * the latest assessment. The pull, unload and delete calls pass the model name and the confirmed
 * flag through unchanged.
 */
package com.qualevel.neural.data.server

import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.TypedApiResult

class AtlasServerManagementRepository(
    private val api: AtlasApi,
) : ServerManagementRepository {
    override suspend fun models(): TypedApiResult<ModelInventory> = api.modelInventory()

    override suspend fun storage(): TypedApiResult<StorageStatus> = api.storageStatus()

    override suspend fun backups(): TypedApiResult<BackupStatus> = api.backupStatus()

    override suspend fun latestAssessment(): TypedApiResult<ModelAssessment> = api.latestModelAssessment()

    /**
     * Only pull yields a result value, a ModelJob; unload and delete return Unit on success.
     */
    override suspend fun pull(name: String, confirmed: Boolean): TypedApiResult<ModelJob> =
        api.pullModel(name, confirmed)

    override suspend fun unload(name: String, confirmed: Boolean): TypedApiResult<Unit> =
        api.unloadModel(name, confirmed)

    override suspend fun delete(name: String, confirmed: Boolean): TypedApiResult<Unit> =
        api.deleteModel(name, confirmed)
}
