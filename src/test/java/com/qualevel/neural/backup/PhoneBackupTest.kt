/*
 * Runs phone backup end to end against local servers. setUp points the app's settings at a started
 * StandIns server and registers an account. It then unlocks the installation and adds a temporary
 * folder, served by FolderStandIn, as a tree backup source. Each test drives PhoneBackupRepository
 * or PhoneBackupWorker and reads results back through browse, the progress flows or WorkManager.
 * tearDown stops the server and deletes the folder, so no uploaded state carries between tests.
 */
package com.qualevel.neural.backup

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.qualevel.neural.AtlasApp
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.InstallationLockGuard
import com.qualevel.neural.data.ServerConnection
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.stubs.FolderStandIn
import com.qualevel.neural.stubs.StandIns
import com.qualevel.neural.ui.screens.addTreeBackupSource
import com.qualevel.neural.ui.screens.onBackupAutomaticChanged
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneBackupTest {
    private val app = ApplicationProvider.getApplicationContext<AtlasApp>()
    /**
     * Each test instance gets its own temporary directory as the picked folder, and tearDown
     * deletes it recursively.
     */
    private val root: File = Files.createTempDirectory("atlas-picked").toFile()
    private lateinit var standIns: StandIns
    private lateinit var settings: SettingsStore
    private lateinit var repository: PhoneBackupRepository
    private lateinit var folder: FolderStandIn

    @Before
    fun setUp() = runBlocking {
        // With the synchronous executor, WorkManager does its bookkeeping on the calling thread.
        // getWorkInfosForUniqueWork therefore sees enqueued and cancelled states without waiting.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        standIns = StandIns.start()
        settings = app.settingsStore
        // The connection must point at the StandIns port before register runs, because register
        // goes over this connection.
        settings.applyConnection(ServerConnection("127.0.0.1", standIns.atlasPort, true))
        assertTrue(app.authRepository.register("ann@example.com", "password123", "Ann") is ApiResult.Success)
        // InstallationLockGuard is static state shared across tests. It is reset to unlocked and
        // ready before each test, and the lock test unlocks it again at its end.
        InstallationLockGuard.setLocked(false)
        InstallationLockGuard.setReady(true)
        repository = app.phoneBackupRepository
        File(root, "photos").mkdirs()
        File(root, "notes.txt").writeText("first note")
        File(root, "photos/b.txt").writeText("second file, in a sub-folder")
        folder = FolderStandIn.serve(root)
        // addTreeBackupSource receives the current source list as its state holder, read once from
        // the settings flow.
        addTreeBackupSource(folder.treeUri, settings, mutableStateOf(settings.backupSourcesFlow.first()))
    }

    @After
    fun tearDown() {
        standIns.stop()
        root.deleteRecursively()
    }

    /**
     * Keying browse results by name keeps assertions independent of order. If two files shared a
     * name, only the last would remain.
     */
    private suspend fun listed(): Map<String, RemoteBackupFile> =
        (repository.browse() as TypedApiResult.Success).value.associateBy { it.name }

    @Test
    fun aPickedFolderIsUploadedByTheWorkerListedAndOnlyChangesGoAgain() = runBlocking {
        // The worker is built with KEY_MANUAL set to true and run directly through doWork, outside
        // WorkManager scheduling.
        val worker = TestListenableWorkerBuilder<PhoneBackupWorker>(app)
            .setInputData(workDataOf(PhoneBackupWorker.KEY_MANUAL to true)).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // The file inside the photos sub-folder is listed under its own name, b.txt, without the
        // folder path.
        assertEquals(setOf("notes.txt", "b.txt"), listed().keys)
        assertEquals(2, repository.progress.value.completedFiles)

        // Complete files with an unchanged fingerprint are skipped; a changed one is sent again.
        assertEquals(BackupRunResult.Success, repository.runBackup())
        // No file has changed since the worker run, so this run only reports that it is up to
        // date.
        assertEquals("Already up to date.", repository.progress.value.message)
        File(root, "notes.txt").writeText("first note, edited")
        assertEquals(BackupRunResult.Success, repository.runBackup())
        // Two files are indexed but only notes.txt changed, so this run counts one file in total
        // rather than two.
        assertEquals(1, repository.progress.value.totalFiles)
    }

    @Test
    fun aFileIsRestoredWithItsBytesAndNeverOverwrites() = runBlocking {
        repository.runBackup()
        val note = listed().getValue("notes.txt")
        // The local copy is deleted first, so restore has a free name to write to in the folder.
        File(root, "notes.txt").delete()
        assertTrue(repository.restore(note, folder.treeUri) is ApiResult.Success)
        assertEquals("first note", File(root, "notes.txt").readText())
        // After restoring the original bytes, the restore progress ends marked verified.
        assertTrue(repository.restoreProgress.value.verified)

        // notes.txt now exists again, so a second restore into the same folder returns an error
        // with code 409. The file keeps its content.
        val again = repository.restore(note, folder.treeUri) as ApiResult.Error
        assertEquals(409, again.code)
        assertEquals("first note", File(root, "notes.txt").readText())
    }

    @Test
    fun aDeleteCanBeUndone() = runBlocking {
        repository.runBackup()
        val note = listed().getValue("notes.txt")
        // delete takes the file out of browse at once, and undoDelete with the same id brings it
        // back.
        assertTrue(repository.delete(note.id) is ApiResult.Success)
        assertEquals(setOf("b.txt"), listed().keys)
        assertTrue(repository.undoDelete(note.id) is ApiResult.Success)
        assertEquals(setOf("notes.txt", "b.txt"), listed().keys)
    }

    @Test
    fun anUnreachableServerIsRetriedAndALockedInstallationUploadsNothing() = runBlocking {
        // With the server stopped the connection fails, and runBackup reports this as Retry rather
        // than Failure.
        standIns.stop()
        assertTrue(repository.runBackup() is BackupRunResult.Retry)
        InstallationLockGuard.setLocked(true)
        // The server is still stopped, yet the result is a Failure with the lock message rather
        // than Retry. The lock is therefore checked before any network attempt.
        assertEquals(BackupRunResult.Failure("This Atlas installation is locked."), repository.runBackup())
        // The guard outlives the test, so it is unlocked again here.
        InstallationLockGuard.setLocked(false)
    }

    @Test
    fun automaticBackupSchedulesTheWorkerAndOffCancelsIt() = runBlocking {
        // Reads the single WorkInfo for the named unique periodic work on each call, so every
        // assertion sees the current state.
        val periodic = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("atlas-phone-backup-periodic").get().single() }
        // onBackupAutomaticChanged returns a handler. Calling it inside coroutineScope makes any
        // work it launches on that scope finish before the assertions run.
        coroutineScope { onBackupAutomaticChanged(this, settings, app)(true) }
        assertEquals(BackupAutomaticMode.WIFI_CHARGING, settings.backupAutomaticModeFlow.first())
        assertEquals(WorkInfo.State.ENQUEUED, periodic().state)
        // Switching on selects WIFI_CHARGING mode, and the periodic work carries a
        // requires-charging constraint.
        assertTrue(periodic().constraints.requiresCharging())
        coroutineScope { onBackupAutomaticChanged(this, settings, app)(false) }
        // Switching off cancels the same unique work rather than removing it, so its state reads
        // CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, periodic().state)
    }
}
