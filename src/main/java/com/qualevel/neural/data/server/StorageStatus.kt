package com.qualevel.neural.data.server

/** Storage inventory; stale is set when the inventory mixes fresh and stale facts. */
data class StorageStatus(
    val stale: Boolean,
    val pools: List<StoragePool>,
    val filesystems: List<StorageFilesystem>,
    val disks: List<StorageDisk>,
)

data class StoragePool(val name: String)

data class StorageFilesystem(val mount: String)

data class StorageDisk(val name: String)
