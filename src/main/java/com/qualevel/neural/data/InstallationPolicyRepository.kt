/*
 * Keeps this installation's lock policy in step with the server and applies it inside the app. The
 * stored policy is mirrored into InstallationLockGuard and the state flow. Heartbeats send the
 * cached revision through the gateway and save any answer that is not older than the cache.
 * Heartbeats run on sign-in, on foreground and every minute, and a mutex makes them run one at a
 * time. A locked policy stops jobs, the listen service and the brain lifecycle.
 */
package com.qualevel.neural.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.qualevel.neural.BrainLifecycle
import com.qualevel.neural.jobs.JobMonitor
import com.qualevel.neural.service.AtlasListenService
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the cached policy when the server revision is older. An equal revision still takes the
 * server's lock: cached rev 5 locked plus server rev 5 unlocked gives rev 5 unlocked, while a
 * server rev 4 is ignored.
 */
internal fun applyAuthoritativePolicy(
    cached: CachedInstallationPolicy,
    authoritative: AuthoritativeInstallationPolicy,
): CachedInstallationPolicy =
    if (authoritative.revision < cached.revision) {
        cached
    } else {
        CachedInstallationPolicy(
            locked = authoritative.desiredLocked,
            revision = authoritative.revision,
        )
    }

/**
 * Returns null for a response older than the cache, which lets heartbeat stop before saving
 * anything or touching the update offer.
 */
internal fun acceptedAuthoritativePolicy(
    cached: CachedInstallationPolicy,
    authoritative: AuthoritativeInstallationPolicy,
): AuthoritativeInstallationPolicy? =
    authoritative.takeIf { it.revision >= cached.revision }

class InstallationPolicyRepository(
    private val context: Context,
    private val settingsStore: SettingsStore,
    private val gateway: InstallationPolicyGateway,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    private val _state = MutableStateFlow(InstallationPolicyState())
    val state: StateFlow<InstallationPolicyState> = _state.asStateFlow()

    private val heartbeatMutex = Mutex()
    private var periodicJob: Job? = null

    fun start(accountState: StateFlow<AccountState>) {
        // Only the first call launches the collectors; later calls return once periodicJob has
        // been assigned.
        if (periodicJob != null) return

        scope.launch {
            // Every stored policy value, including the first one read, marks the guard ready, so
            // capabilities follow the saved lock instead of staying denied.
            settingsStore.installationPolicyFlow.collectLatest { policy: CachedInstallationPolicy ->
                InstallationLockGuard.setLocked(policy.locked)
                InstallationLockGuard.setReady(true)
                _state.value = _state.value.copy(
                    locked = policy.locked,
                    revision = policy.revision,
                    checking = false
                )
                enforceLocalLock(policy.locked)
            }
        }

        scope.launch {
            // collectLatest cancels a heartbeat still running for an older account value when the
            // account changes; each SignedIn value triggers one heartbeat.
            accountState.collectLatest { account ->
                if (account is AccountState.SignedIn) heartbeat()
            }
        }

        // Waits a full interval before the first poll, so the immediate check at start comes from
        // the account collector.
        periodicJob = scope.launch {
            while (isActive) {
                delay(HEARTBEAT_INTERVAL_MS)
                // A locked installation keeps polling so that an unlock is picked up.
                if (state.value.locked || (accountState.value is AccountState.SignedIn && isConnected())) {
                    heartbeat()
                }
            }
        }
    }

    fun onForeground() {
        scope.launch { heartbeat() }
    }

    /**
     * Runs under heartbeatMutex, so overlapping triggers cannot interleave reading the cache with
     * saving a response.
     */
    suspend fun heartbeat() {
        heartbeatMutex.withLock {
            val cached = settingsStore.currentInstallationPolicy()
            // Republishes the cached lock before the network call, so the guard and the state show
            // it, with checking set, even if the request fails.
            InstallationLockGuard.setLocked(cached.locked)
            InstallationLockGuard.setReady(true)
            _state.value = _state.value.copy(
                locked = cached.locked,
                revision = cached.revision,
                checking = true,
                lastError = ""
            )

            val installationId = settingsStore.installationId()
            val heartbeat = gateway.heartbeat(
                InstallationHeartbeat(
                    installId = installationId,
                    appSlug = "neural",
                    deviceName = deviceName(),
                    platform = "android",
                    appVersion = "1.7.13",
                    appliedRevision = cached.revision
                )
            )

            when (heartbeat) {
                is TypedApiResult.Error -> {
                    // A failed request keeps the cached lock and revision; only the error and
                    // checking flag change.
                    _state.value = _state.value.copy(lastError = heartbeat.message, checking = false)
                    return
                }
                is TypedApiResult.Success -> {
                    val authoritative = acceptedAuthoritativePolicy(cached, heartbeat.value)
                    if (authoritative == null) {
                        _state.value = _state.value.copy(checking = false)
                        return
                    }
                    val policy = applyAuthoritativePolicy(cached, authoritative)
                    if (policy != cached) settingsStore.saveInstallationPolicy(policy)

                    // Only advertise updates newer than this build's version code.
                    val advertisedUpdate = authoritative.desiredUpdate?.takeIf { it.versionCode > 107 }
                    // Builds a fresh state rather than copying the old one, so a previously
                    // advertised update is cleared when the server no longer offers a newer one.
                    _state.value = InstallationPolicyState(
                        locked = policy.locked,
                        revision = policy.revision,
                        checking = false,
                        desiredUpdate = advertisedUpdate
                    )
                    InstallationLockGuard.setLocked(policy.locked)
                    enforceLocalLock(policy.locked)
                    return
                }
            }
        }
    }

    /**
     * Does nothing when unlocked; an unlock does not restart anything that an earlier lock
     * stopped.
     */
    private fun enforceLocalLock(locked: Boolean) {
        if (!locked) return
        JobMonitor.stop()
        AtlasListenService.stop(context)
        BrainLifecycle.pauseAll(context)
    }

    /**
     * Returns true only when the active network declares internet capability; a missing manager,
     * network or capabilities object counts as offline.
     */
    private fun isConnected(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Joins manufacturer and model, dropping blanks and case-insensitive duplicates: Google plus
     * Pixel 7 gives Google Pixel 7, a model equal to the manufacturer appears once, and two blanks
     * give Android device.
     */
    private fun deviceName(): String {
        val parts = listOf(Build.MANUFACTURER, Build.MODEL)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
        return parts.joinToString(" ").ifBlank { "Android device" }
    }

    companion object {
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
    }
}
