package com.qualevel.neural.data.server

import org.json.JSONArray
import org.json.JSONObject

/** Parsers for the server-management sections: models, storage, backups and the model assessment. */
object ServerManagementJson {
    /** Each section is null when the overview does not carry it. */
    fun serverManagement(root: JSONObject): ServerManagementStatus = ServerManagementStatus(
        models = root.optJSONObject("models")?.let(::modelInventory),
        storage = root.optJSONObject("storage")?.let(::storage),
        backups = root.optJSONObject("backups")?.let(::backups),
        assessment = root.optJSONObject("assessment")?.let(::assessment),
    )

    fun modelInventory(root: JSONObject): ModelInventory = ModelInventory(
        models = objects(root.optJSONArray("models")).map {
            ModelItem(it.optString("name"), it.optLong("size_bytes"), it.optBoolean("running"))
        },
        jobs = objects(root.optJSONArray("jobs")).map(::modelJob),
        freeBytes = root.optLong("free_bytes"),
    )

    fun modelJob(root: JSONObject): ModelJob {
        val job = root.optJSONObject("job") ?: root
        return ModelJob(
            id = job.optString("id"),
            model = job.optString("model"),
            status = job.optString("status"),
            progress = job.optDouble("progress", 0.0).toFloat(),
            detail = job.optString("detail"),
        )
    }

    fun storage(root: JSONObject): StorageStatus = StorageStatus(
        stale = root.optBoolean("stale"),
        pools = objects(root.optJSONArray("pools")).map { StoragePool(it.optString("name")) },
        filesystems = objects(root.optJSONArray("filesystems")).map { StorageFilesystem(it.optString("mount")) },
        disks = objects(root.optJSONArray("disks")).map { StorageDisk(it.optString("name")) },
    )

    fun backups(root: JSONObject): BackupStatus = BackupStatus(
        hourly = backupItem(root.optJSONObject("hourly") ?: JSONObject(), "hourly"),
        golden = backupItem(root.optJSONObject("golden") ?: JSONObject(), "golden"),
        latestSuccessAt = root.optDouble("latest_success_at").takeIf { !it.isNaN() },
        verificationStatus = root.optString("verification_status", "unknown"),
    )

    fun assessment(root: JSONObject): ModelAssessment = ModelAssessment(
        available = root.optBoolean("available"),
        recommendedModel = root.optString("recommended_model").takeIf { it.isNotBlank() },
        createdAt = root.optLong("created_at", -1).takeIf { it >= 0 },
    )

    private fun backupItem(item: JSONObject, kind: String): BackupItem = BackupItem(
        kind = item.optString("kind", kind),
        available = item.optBoolean("available"),
        fresh = item.optBoolean("fresh"),
        archiveSizeBytes = item.optLong("archive_size_bytes"),
        ageSeconds = item.optLong("age_seconds"),
        verificationStatus = item.optString("verification_status", "unknown"),
    )

    private fun objects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
}
