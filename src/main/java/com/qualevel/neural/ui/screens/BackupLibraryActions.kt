/*
 * Holds the library's reload and its click handlers. refresh is the one reload path: it fetches
 * the server status, then the file list with the current search, media filter and sort, and writes
 * each result or error message into shared MutableState. The filter, sort, refresh and undo
 * classes are function objects that carry that whole set of state holders and end by calling
 * refresh, so every click reloads with what the other settings hold at that moment. The labels and
 * the thumbnail read the same state to render.
 */
package com.qualevel.neural.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import com.qualevel.neural.backup.BackupServerStatus
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.RemoteBackupFile
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.TypedApiResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads the quota and the library with the current search, media filter and sort. */
internal fun refresh(
    scope: CoroutineScope,
    repository: PhoneBackupRepository,
    loading: MutableState<Boolean>,
    serverStatus: MutableState<BackupServerStatus?>,
    statusText: MutableState<String>,
    search: MutableState<String>,
    mediaFilter: MutableState<String>,
    sort: MutableState<String>,
    remoteFiles: MutableState<List<RemoteBackupFile>>,
) {
    // loading is set inside the coroutine, so it turns true only once the launch runs, and the
    // finally resets it even when a call throws or the coroutine is cancelled.
    scope.launch {
        loading.value = true
        try {
            // A status error only sets statusText and the list is still fetched; when both calls
            // fail, the list's message overwrites the status message, so only the later error
            // shows.
            when (val status = repository.refreshStatus()) {
                is TypedApiResult.Success -> serverStatus.value = status.value
                is TypedApiResult.Error -> statusText.value = status.message
            }
            // search, mediaFilter and sort are read here, when the coroutine reaches this call,
            // not when refresh was invoked.
            when (val files = repository.browse(search = search.value, mediaKind = mediaFilter.value, sort = sort.value)) {
                is TypedApiResult.Success -> remoteFiles.value = files.value
                is TypedApiResult.Error -> statusText.value = files.message
            }
        } finally {
            loading.value = false
        }
    }
}

/**
 * Writes its value into mediaFilter before calling refresh, so the reload already uses the new
 * filter; for example, value "video" with sort "largest" lists videos, largest first.
 */
internal class BackupScreenFilterClick(
    private val value: String,
    private val mediaFilter: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: PhoneBackupRepository,
    private val loading: MutableState<Boolean>,
    private val serverStatus: MutableState<BackupServerStatus?>,
    private val statusText: MutableState<String>,
    private val search: MutableState<String>,
    private val sort: MutableState<String>,
    private val remoteFiles: MutableState<List<RemoteBackupFile>>,
) : () -> Unit {
    override fun invoke() {
        mediaFilter.value = value
        refresh(scope, repository, loading, serverStatus, statusText, search, mediaFilter, sort, remoteFiles)
    }
}

/**
 * Works like the filter click for the sort key: the new key is stored first, then the reload keeps
 * the current search and media filter.
 */
internal class BackupScreenSortClick(
    private val value: String,
    private val sort: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: PhoneBackupRepository,
    private val loading: MutableState<Boolean>,
    private val serverStatus: MutableState<BackupServerStatus?>,
    private val statusText: MutableState<String>,
    private val search: MutableState<String>,
    private val mediaFilter: MutableState<String>,
    private val remoteFiles: MutableState<List<RemoteBackupFile>>,
) : () -> Unit {
    override fun invoke() {
        sort.value = value
        refresh(scope, repository, loading, serverStatus, statusText, search, mediaFilter, sort, remoteFiles)
    }
}

/**
 * Reloads without changing any setting, using whatever search, filter and sort hold when it is
 * clicked.
 */
internal class BackupScreenRefreshClick(
    private val scope: CoroutineScope,
    private val repository: PhoneBackupRepository,
    private val loading: MutableState<Boolean>,
    private val serverStatus: MutableState<BackupServerStatus?>,
    private val statusText: MutableState<String>,
    private val search: MutableState<String>,
    private val mediaFilter: MutableState<String>,
    private val sort: MutableState<String>,
    private val remoteFiles: MutableState<List<RemoteBackupFile>>,
) : () -> Unit {
    override fun invoke() {
        refresh(scope, repository, loading, serverStatus, statusText, search, mediaFilter, sort, remoteFiles)
    }
}

/** Bold when this filter is the current one. */
@Composable
internal fun RowScope.BackupScreenFilterLabel(value: String, label: String, mediaFilter: MutableState<String>) {
    // Reading mediaFilter.value here makes the label recompose when the filter changes, so the
    // bold label moves to the newly chosen value.
    Text(label, fontWeight = if (mediaFilter.value == value) FontWeight.Bold else FontWeight.Normal)
}

/** Bold when this sort is the current one. */
@Composable
internal fun RowScope.BackupScreenSortLabel(value: String, label: String, sort: MutableState<String>) {
    Text(label, fontWeight = if (sort.value == value) FontWeight.Bold else FontWeight.Normal)
}

/** The file's thumbnail from the server, or a plain tile while there is none. */
@Composable
internal fun BackupThumbnail(file: RemoteBackupFile, repository: PhoneBackupRepository, modifier: Modifier) {
    // Keyed on file.id, so a row that shows another file starts again from a blank tile and loads
    // that file's thumbnail.
    val image = remember(file.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(file.id) {
        // An error result leaves image null, and decodeByteArray returns null for bytes it cannot
        // decode, so in both cases the plain surfaceVariant tile stays.
        val result = repository.thumbnail(file)
        if (result is TypedApiResult.Success) {
            image.value = BitmapFactory.decodeByteArray(result.value, 0, result.value.size)?.asImageBitmap()
        }
    }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        image.value?.let { Image(it, contentDescription = file.name, contentScale = ContentScale.Crop) }
    }
}

/** Undoes the delete of the item captured when the button was composed, then reloads. */
internal class UndoDeleteAction(
    private val scope: CoroutineScope,
    private val repository: PhoneBackupRepository,
    private val item: RemoteBackupFile,
    private val statusText: MutableState<String>,
    private val lastDeleted: MutableState<RemoteBackupFile?>,
    private val loading: MutableState<Boolean>,
    private val serverStatus: MutableState<BackupServerStatus?>,
    private val search: MutableState<String>,
    private val mediaFilter: MutableState<String>,
    private val sort: MutableState<String>,
    private val remoteFiles: MutableState<List<RemoteBackupFile>>,
) : () -> Unit {
    override fun invoke() {
        // On success lastDeleted is cleared and the message names the restored file; on error the
        // repository's message is shown, and lastDeleted keeps its value.
        scope.launch {
            statusText.value = when (val response = repository.undoDelete(item.id)) {
                is ApiResult.Success -> {
                    lastDeleted.value = null
                    "${item.name} is back in the backup."
                }
                is ApiResult.Error -> response.message
            }
            // refresh starts its own coroutine and returns at once, so this coroutine ends before
            // the reload finishes, and a later refresh error replaces the undo message in
            // statusText.
            refresh(scope, repository, loading, serverStatus, statusText, search, mediaFilter, sort, remoteFiles)
        }
    }
}
