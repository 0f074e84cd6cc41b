package com.qualevel.neural.backup

sealed class BackupRunResult {
    object Success : BackupRunResult()
    data class Retry(val message: String) : BackupRunResult()
    data class Failure(val message: String) : BackupRunResult()
}
