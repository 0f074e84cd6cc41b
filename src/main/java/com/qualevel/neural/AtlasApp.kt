package com.qualevel.neural

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import com.qualevel.neural.backup.BackupAutomaticMode
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.PhoneBackupScheduler
import com.qualevel.neural.bridge.SupabaseBridge
import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.InstallationLockGuard
import com.qualevel.neural.data.InstallationPolicyRepository
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.jobs.JobMonitor
import com.qualevel.neural.voice.NamePronouncer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Creates the app's single settings store, API client and repositories, the notification channels
 * that jobs and backups post to, and runs the job monitor.
 */
class AtlasApp : Application() {
    lateinit var settingsStore: SettingsStore
        private set
    lateinit var atlasApi: AtlasApi
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var policyRepository: InstallationPolicyRepository
        private set
    lateinit var phoneBackupRepository: PhoneBackupRepository
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        settingsStore = SettingsStore(this)
        atlasApi = AtlasApi(settingsStore)
        authRepository = AuthRepository(settingsStore, atlasApi)
        policyRepository = InstallationPolicyRepository(this, settingsStore, atlasApi)
        phoneBackupRepository = PhoneBackupRepository(this, settingsStore, atlasApi)

        getSystemService(NotificationManager::class.java)?.createNotificationChannels(
            listOf(
                NotificationChannel("atlas_jobs", "Atlas jobs", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel("atlas_phone_backups", "Phone backup", NotificationManager.IMPORTANCE_LOW),
            )
        )
        SupabaseBridge.init(this)
        NamePronouncer.init(this)
        // The account's automatic backup is scheduled again at start; UPDATE keeps a schedule already there.
        scope.launch {
            val mode = settingsStore.backupAutomaticModeFlow.first()
            if (mode != BackupAutomaticMode.OFF) PhoneBackupScheduler.setAutomatic(this@AtlasApp, mode)
        }
        // The job monitor runs while someone is signed in and the installation is unlocked.
        scope.launch {
            combine(policyRepository.state, authRepository.state) { policy, account ->
                !policy.locked && account is AccountState.SignedIn
            }.collect { run ->
                if (run && !InstallationLockGuard.deniesCapabilities) JobMonitor.start(this@AtlasApp, atlasApi) else JobMonitor.stop()
            }
        }
    }
}
