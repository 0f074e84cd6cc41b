/*
 * Holds one page of remote backup files and the cursor for the next page.
 */
package com.qualevel.neural.backup

data class BackupPage(val files: List<RemoteBackupFile>, val nextCursor: String = "")
