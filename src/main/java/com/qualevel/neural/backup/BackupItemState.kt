/*
 * Tracks one file's upload progress, from waiting to complete or failed.
 */
package com.qualevel.neural.backup

enum class BackupItemState { PENDING, UPLOADING, COMPLETE, FAILED }
