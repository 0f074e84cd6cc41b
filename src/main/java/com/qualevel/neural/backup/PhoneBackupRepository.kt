/*
 * Backs up files from the user's chosen sources to the server in resumable chunks, and also lets
 * the user browse, preview, restore and delete backed-up files. runBackup scans the sources and
 * skips files whose index entry is complete with an unchanged fingerprint. For each remaining file
 * it resumes a stored session or creates one with a SHA-256 checksum, uploads fixed-size chunks
 * while saving the offset to the index after each one, and then completes the session. Backup and
 * restore state are published through two StateFlows. Browsing, previews and media are refused,
 * and the thumbnail cache is cleared, when no account is signed in or the installation lock denies
 * capabilities.
 */
package com.qualevel.neural.backup

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.InstallationLockGuard
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.data.TypedApiResult
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Backs up local files to the Atlas server in resumable chunks and restores them into a chosen
 * document tree. Cached thumbnails are cleared whenever the account is signed out or the
 * installation is locked.
 */
class PhoneBackupRepository(
    internal val context: Context,
    private val settingsStore: SettingsStore,
    private val api: AtlasApi,
    private val scanner: BackupScanner = BackupScanner(context),
    private val index: BackupIndex = BackupIndex(context)
) {
    /**
     * Held for the whole of runBackup, so a second call suspends until the first finishes and two
     * runs never update the same index entries at once.
     */
    private val runMutex = Mutex()
    private val thumbnails = BackupThumbnailCache(context)
    /**
     * Written only by runBackup, markBackupCancelled, failure and classify; each run starts by
     * replacing it with a fresh BackupProgress.
     */
    private val _progress = MutableStateFlow(BackupProgress())
    val progress: StateFlow<BackupProgress> = _progress.asStateFlow()
    /**
     * Written only by restore, which replaces the whole value at each step.
     */
    private val _restoreProgress = MutableStateFlow(RestoreProgress())
    val restoreProgress: StateFlow<RestoreProgress> = _restoreProgress.asStateFlow()

    suspend fun refreshStatus(): TypedApiResult<BackupServerStatus> = api.phoneBackupStatus()

    suspend fun browse(
        cursor: String = "",
        search: String = "",
        mediaKind: String = "",
        sort: String = "newest",
        deviceId: String = ""
    ): TypedApiResult<List<RemoteBackupFile>> {
        // A blank account or a locked installation calls thumbnails.clearAll(), which is not
        // limited to the current account, before returning 401.
        val accountId = settingsStore.currentAccountId()
        if (accountId.isBlank() || InstallationLockGuard.deniesCapabilities) {
            thumbnails.clearAll()
            return TypedApiResult.Error("Sign in to browse this backup library.", 401)
        }
        // Pages are followed until the server gives no next cursor, or gives the same one again.
        val files = mutableListOf<RemoteBackupFile>()
        // The caller's cursor is only the starting page; every later page is appended to the same
        // list.
        var next = cursor
        while (true) {
            when (val result = api.backupFiles(next, search, mediaKind, sort, deviceId)) {
                is TypedApiResult.Success -> {
                    files += result.value.files
                    // A repeated cursor would otherwise loop forever. For example, a request for
                    // "p2" that returns nextCursor "p2" keeps that page's files and stops. An
                    // error on any page drops the pages already collected.
                    if (result.value.nextCursor.isBlank() || result.value.nextCursor == next) break
                    next = result.value.nextCursor
                }
                is TypedApiResult.Error -> return result
            }
        }
        return TypedApiResult.Success(files)
    }

    suspend fun thumbnail(file: RemoteBackupFile): TypedApiResult<ByteArray> {
        val accountId = settingsStore.currentAccountId()
        if (accountId.isBlank() || InstallationLockGuard.deniesCapabilities) {
            thumbnails.clearAll()
            return TypedApiResult.Error("Backup preview is locked.", 423)
        }
        // Thumbnails are cached per account and file id, and only successful responses are stored,
        // so a failed fetch goes back to the server next time.
        thumbnails.get(accountId, file.id)?.let { return TypedApiResult.Success(it) }
        return api.backupThumbnail(file.id).also { result ->
            if (result is TypedApiResult.Success) thumbnails.put(accountId, file.id, result.value)
        }
    }

    suspend fun mediaSource(file: RemoteBackupFile): TypedApiResult<BackupMediaSource> {
        val accountId = settingsStore.currentAccountId()
        if (accountId.isBlank() || InstallationLockGuard.deniesCapabilities) {
            thumbnails.clearAll()
            return TypedApiResult.Error("Backup media is locked.", 423)
        }
        return api.backupMediaSource(file.id)
    }

    /**
     * withLock is inline, so each early return below leaves runBackup and still releases the
     * mutex.
     */
    suspend fun runBackup(): BackupRunResult = runMutex.withLock {
        val accountId = settingsStore.currentAccountId()
        if (accountId.isBlank()) return failure("Sign in before backing up.")
        if (InstallationLockGuard.deniesCapabilities) {
            return failure("This Atlas installation is locked.")
        }
        (api.ensureLoggedIn() as? ApiResult.Error)?.let { return classify(it.message, it.code) }
        val installationId = settingsStore.installationId()
        // first() takes a single snapshot of the sources; changes made during the run are not
        // seen.
        val sources = settingsStore.backupSourcesFlow.first()
        if (sources.isEmpty()) return failure("Choose at least one backup source.")
        // Cancellation is rethrown so the coroutine actually stops, while a SecurityException
        // means a source grant was revoked.
        val files = try {
            _progress.value = BackupProgress(running = true, message = "Scanning selected sources…")
            scanner.scan(sources)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: SecurityException) {
            return failure("A selected source permission was removed. Choose it again.")
        } catch (error: Exception) {
            return failure(error.message ?: "Could not scan selected sources.")
        }
        // A file is pending if it has no index entry, is not COMPLETE, or has a different
        // fingerprint. A completed file that was later edited is therefore uploaded again.
        val pending = files.filter { file ->
            val local = index.get(accountId, installationId, file.stableId)
            local?.state != BackupItemState.COMPLETE || local.fingerprint != BackupIndex.fingerprint(file)
        }
        var totalBytes = 0L
        pending.forEach { file -> totalBytes += file.sizeBytes }
        // Counts only whole files finished in this run; the reported bytes are this plus the
        // current file's offset.
        var uploadedBytes = 0L
        _progress.value = BackupProgress(
            running = true, scannedFiles = files.size, totalFiles = pending.size, totalBytes = totalBytes,
            message = if (pending.isEmpty()) "Everything is backed up." else "Preparing upload…"
        )
        pending.forEachIndexed { position, file ->
            coroutineContext.ensureActive()
            // Checked before each file so that a change of account or a lock stops the run between
            // files.
            if (settingsStore.currentAccountId() != accountId) return failure("Backup stopped because the account changed.")
            if (InstallationLockGuard.deniesCapabilities) return failure("Backup stopped because this installation was locked.")
            val fingerprint = BackupIndex.fingerprint(file)
            val local = index.get(accountId, installationId, file.stableId)
                ?.takeIf { it.fingerprint == fingerprint }
            // Resuming reuses the stored session id, remote file id and byte count and skips
            // hashing the file; otherwise the whole file is hashed before a new session is
            // created.
            val session = if (local != null && local.sessionId.isNotBlank()) {
                UploadSession(local.sessionId, local.remoteFileId, local.uploadedBytes)
            } else {
                _progress.value = _progress.value.copy(currentName = file.displayName, message = "Verifying ${file.displayName}")
                val checksum = try {
                    fileSha256(file)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    return failure(error.message ?: "Could not verify ${file.displayName}.")
                }
                when (val result = api.createBackupSession(file, installationId, checksum, local?.sessionId.orEmpty())) {
                    is TypedApiResult.Success -> result.value
                    is TypedApiResult.Error -> return classify(result.message, result.code)
                }
            }
            // Starts from the larger of the local and server offsets, capped at the file size.
            // With a stored 8 MiB and a server offset of 4 MiB it starts at 8 MiB. A stored 12 MiB
            // on a 10 MiB file becomes 10 MiB and the loop is skipped.
            var offset = maxOf(local?.uploadedBytes ?: 0L, session.offset).coerceAtMost(file.sizeBytes)
            // Recorded as UPLOADING before any chunk is sent, so an interrupted run resumes this
            // session.
            index.put(IndexedBackup(accountId, installationId, file.stableId, fingerprint, session.id, session.fileId, offset, BackupItemState.UPLOADING, ""))
            while (offset < file.sizeBytes) {
                coroutineContext.ensureActive()
                if (settingsStore.currentAccountId() != accountId || InstallationLockGuard.deniesCapabilities) {
                    return failure("Backup stopped for account security.")
                }
                // A 10 MiB file is sent as chunks at 0, 4 and 8 MiB with lengths 4, 4 and 2 MiB.
                val length = minOf(CHUNK_BYTES, file.sizeBytes - offset)
                _progress.value = _progress.value.copy(
                    running = true, completedFiles = position, uploadedBytes = uploadedBytes + offset,
                    currentName = file.displayName, message = "Uploading ${file.displayName}"
                )
                // Passed as a factory that opens a new stream on the file's uri, throwing
                // FileNotFoundException if the resolver returns null.
                val result = api.uploadBackupChunk(session.id, file, offset, length) {
                    context.contentResolver.openInputStream(file.uri) ?: throw FileNotFoundException(file.displayName)
                }
                when (result) {
                    is TypedApiResult.Success -> {
                        val newOffset = result.value
                        // The returned offset must move strictly forward and stay within the file.
                        // A stalled offset would otherwise repeat the same chunk without end.
                        if (newOffset <= offset || newOffset > file.sizeBytes) return failure("Server returned an invalid upload offset.")
                        offset = newOffset
                        index.put(IndexedBackup(accountId, installationId, file.stableId, fingerprint, session.id, session.fileId, offset, BackupItemState.UPLOADING, ""))
                    }
                    is TypedApiResult.Error -> {
                        // A FAILED entry keeps its session id and offset, so the next run picks it
                        // up as pending and resumes from this point.
                        index.put(IndexedBackup(accountId, installationId, file.stableId, fingerprint, session.id, session.fileId, offset, BackupItemState.FAILED, result.message))
                        return classify(result.message, result.code)
                    }
                }
            }
            // With a session id, the server's completed id is used, falling back to the session's
            // file id if it is blank. With no session id, the file counts as deduplicated and must
            // already carry a file id.
            val completedFileId = if (session.id.isNotBlank()) when (val result = api.completeBackupSession(session.id)) {
                is TypedApiResult.Success -> {
                    result.value.ifBlank { session.fileId }
                }
                is TypedApiResult.Error -> return classify(result.message, result.code)
            } else session.fileId.ifBlank { return failure("Server deduplicated the file without returning its ID.") }
            // The entry is marked COMPLETE with the full size, so the next scan skips the file
            // unless its fingerprint changes.
            index.put(IndexedBackup(accountId, installationId, file.stableId, fingerprint, session.id, completedFileId, file.sizeBytes, BackupItemState.COMPLETE, ""))
            uploadedBytes += file.sizeBytes
        }
        _progress.value = _progress.value.copy(
            running = false, completedFiles = pending.size, uploadedBytes = totalBytes,
            currentName = "", message = if (pending.isEmpty()) "Already up to date." else "Backup complete."
        )
        BackupRunResult.Success
    }

    /**
     * Only the progress state changes here; the index entries and server sessions are left as they
     * are.
     */
    fun markBackupCancelled() {
        _progress.value = _progress.value.copy(running = false, currentName = "", message = "Backup cancelled.")
    }

    /**
     * All resolver and download work runs on the IO dispatcher.
     */
    suspend fun restore(file: RemoteBackupFile, destinationTree: Uri): ApiResult = withContext(Dispatchers.IO) {
        _restoreProgress.value = RestoreProgress(running = true, fileName = file.name, message = "Restoring and verifying…")
        val accountId = settingsStore.currentAccountId()
        if (accountId.isBlank()) {
            _restoreProgress.value = RestoreProgress(message = "Sign in again.")
            return@withContext ApiResult.Error("Sign in again.", 401)
        }
        if (InstallationLockGuard.deniesCapabilities) {
            _restoreProgress.value = RestoreProgress(message = "This installation is locked.")
            return@withContext ApiResult.Error("This installation is locked.", 423)
        }
        val resolver = context.contentResolver
        val parent = DocumentsContract.getTreeDocumentId(destinationTree)
        // Only the direct children of the tree's root are listed. A null cursor counts as no
        // clash, and a matching display name stops the restore with 409.
        val exists = resolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(destinationTree, parent),
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
        )?.use { cursor -> buildSet { while (cursor.moveToNext()) cursor.getString(0)?.let(::add) }.contains(file.name) } ?: false
        if (exists) {
            val message = "${file.name} already exists. Atlas did not overwrite it."
            _restoreProgress.value = RestoreProgress(fileName = file.name, message = message)
            return@withContext ApiResult.Error(message, 409)
        }
        // A null result from createDocument becomes an error, and also copies that message into
        // the restore progress.
        val destination = DocumentsContract.createDocument(
            resolver, DocumentsContract.buildDocumentUriUsingTree(destinationTree, parent),
            file.mimeType, file.name
        ) ?: return@withContext ApiResult.Error("Could not create the destination file.").also {
            _restoreProgress.value = RestoreProgress(fileName = file.name, message = it.message)
        }
        // The output stream is closed by use once the download returns; a null stream becomes an
        // error.
        val result = resolver.openOutputStream(destination, "w")?.use { output -> api.downloadBackupFile(file.id, output) }
            ?: ApiResult.Error("Could not open the destination.")
        // On any error the newly created document is deleted so no partial file is left, and
        // runCatching ignores any failure to delete it.
        if (result is ApiResult.Error) runCatching { DocumentsContract.deleteDocument(resolver, destination) }
        // verified is set only when the download returns Success.
        _restoreProgress.value = if (result is ApiResult.Success) RestoreProgress(fileName = file.name, message = "Restore complete and checksum verified.", verified = true)
        else RestoreProgress(fileName = file.name, message = (result as ApiResult.Error).message)
        result
    }

    suspend fun delete(fileId: String): ApiResult = api.deleteBackupFile(fileId)
    suspend fun undoDelete(fileId: String): ApiResult = api.undoDeleteBackupFile(fileId)

    private suspend fun fileSha256(file: LocalBackupFile): String = withContext(Dispatchers.IO) {
        // The file is read in 256 KiB blocks, and zero-length reads are skipped without updating
        // the digest.
        val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(256 * 1024)
        (context.contentResolver.openInputStream(file.uri) ?: throw FileNotFoundException(file.displayName)).use { input ->
            while (true) {
                // Checked on every block so that hashing a large file stops soon after
                // cancellation.
                coroutineContext.ensureActive()
                val read = input.read(buffer); if (read < 0) break; if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Gives 64 lowercase hex characters, two per digest byte.
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun failure(message: String): BackupRunResult.Failure {
        // Any failure clears the running flag and the progress message, leaving only the error.
        _progress.value = _progress.value.copy(running = false, message = "", error = message)
        return BackupRunResult.Failure(message)
    }

    /**
     * Codes -1, 408, 429 and any code of 500 or more give Retry, and all others give Failure. For
     * example, 503 gives Retry and 401 gives Failure. Both paths clear the running flag and set
     * the error.
     */
    private fun classify(message: String, code: Int): BackupRunResult = if (
        code == -1 || code == 429 || code == 408 || code >= 500
    ) {
        _progress.value = _progress.value.copy(running = false, message = "", error = message)
        BackupRunResult.Retry(message)
    } else failure(message)

    /**
     * Each chunk is 4 × 1024 × 1024 = 4,194,304 bytes, and only the last chunk of a file may be
     * shorter.
     */
    companion object { private const val CHUNK_BYTES = 4L * 1024 * 1024 }
}
