package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.data.jobs.AtlasJob
import com.qualevel.neural.data.jobs.RunDetail
import com.qualevel.neural.data.monitoring.AtlasMonitoringRepository
import com.qualevel.neural.ui.AntigravityChatScreen
import com.qualevel.neural.ui.components.AtlasCard
import com.qualevel.neural.ui.components.AtlasPage
import com.qualevel.neural.ui.components.AtlasRow
import com.qualevel.neural.ui.components.AtlasSectionHeader
import com.qualevel.neural.ui.components.AtlasStateKind
import com.qualevel.neural.ui.components.AtlasStatePanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun AgentsScreen(atlasApi: AtlasApi) {
    AntigravityChatScreen(atlasApi)
}

@Composable
fun JobsScreen(atlasApi: AtlasApi) {
    ServerScreen(atlasApi = atlasApi, requestedTab = ServerStartTab.Jobs)
}

@Composable
fun SystemScreen(atlasApi: AtlasApi) {
    ServerScreen(atlasApi = atlasApi, requestedTab = ServerStartTab.Overview)
}

/** Server dashboard: live overview with the GPU, durable runs and the server agent panel. */
@Composable
fun ServerScreen(atlasApi: AtlasApi, requestedTab: ServerStartTab) {
    val viewModel: ServerViewModel = viewModel(factory = remember(atlasApi) { ServerViewModel.Factory(AtlasMonitoringRepository(atlasApi)) })
    var tab by remember(requestedTab) { mutableStateOf(ServerTab.valueOf(requestedTab.name)) }
    DisposableEffect(viewModel) {
        viewModel.startMonitoring()
        onDispose { viewModel.stopMonitoring() }
    }
    Column(Modifier.fillMaxSize()) {
        ScrollableTabRow(selectedTabIndex = tab.ordinal) {
            ServerTab.entries.forEach { entry ->
                Tab(selected = tab == entry, onClick = { tab = entry }, text = { Text(entry.label) })
            }
        }
        when (tab) {
            ServerTab.Overview -> ServerOverviewTab(viewModel)
            ServerTab.Jobs -> ServerJobsTab(atlasApi)
            ServerTab.Agents -> AntigravityAgentPanel(atlasApi)
            ServerTab.Services, ServerTab.Brain ->
                AtlasStatePanel(tab.label, "Atlas reports nothing for this tab.", AtlasStateKind.Empty)
        }
    }
}

@Composable
private fun ServerOverviewTab(viewModel: ServerViewModel) {
    val state by viewModel.state.collectAsState()
    val overview = state.overview
    when {
        overview == null && state.initialLoading ->
            AtlasStatePanel("Loading server", "Reading the Atlas overview.", AtlasStateKind.Loading)
        overview == null ->
            AtlasStatePanel("Server unavailable", state.error.orEmpty(), AtlasStateKind.Offline, onRetry = { viewModel.refresh() })
        else -> AtlasPage {
            item { AtlasSectionHeader(overview.host, overview.phaseLabel) }
            item {
                AtlasCard {
                    LinearProgressIndicator(progress = { overview.overallProgress }, modifier = Modifier.fillMaxWidth())
                    val freshness = when {
                        state.isStale -> "Stale"
                        state.isCached -> "Cached"
                        state.refreshing -> "Refreshing…"
                        else -> "Live"
                    }
                    Text(freshness, color = MaterialTheme.colorScheme.secondary)
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    TextButton(onClick = { viewModel.refresh() }) { Text("Refresh") }
                }
            }
            overview.gpu?.let { gpu ->
                item {
                    AtlasCard {
                        Text(gpu.name, style = MaterialTheme.typography.titleMedium)
                        Text("GPU ${gpu.busyPercent}% · VRAM ${gpu.vramPercent.toInt()}%")
                        gpu.rawHardware.optJSONArray("jobs")?.let { jobs ->
                            Text((0 until jobs.length()).mapNotNull { jobs.optJSONObject(it) }.joinToString(transform = GpuJobName))
                        }
                        if (gpu.workout.running) {
                            LinearProgressIndicator(progress = { gpu.workout.progress }, modifier = Modifier.fillMaxWidth())
                        }
                        state.workoutMessage?.let { Text(it) }
                        Button(onClick = { viewModel.startWorkout() }, enabled = !state.workoutBusy && !gpu.workout.running) {
                            Text("GPU workout")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ServerJobsTab(atlasApi: AtlasApi) {
    var state by remember { mutableStateOf<ManagementUiState<List<AtlasJob>>>(ManagementUiState.Loading) }
    var refresh by remember { mutableIntStateOf(0) }
    LaunchedEffect(refresh) {
        state = ManagementStateReducer.from(atlasApi.typedJobs())
    }
    when (val current = state) {
        ManagementUiState.Loading -> AtlasStatePanel("Loading runs", "Reading jobs from Atlas.", AtlasStateKind.Loading)
        is ManagementUiState.Failed -> AtlasStatePanel("Runs unavailable", current.message, AtlasStateKind.Offline, onRetry = { refresh += 1 })
        is ManagementUiState.Ready -> AtlasPage {
            item { AtlasSectionHeader("Jobs", "Runs on the Atlas server.") }
            if (current.value.isEmpty()) item { AtlasStatePanel("No jobs", "Atlas has no runs to show.", AtlasStateKind.Empty) }
            current.value.forEach { job ->
                item(key = job.id) { JobCard(job, atlasApi) { refresh += 1 } }
            }
        }
    }
}

@Composable
private fun JobCard(projected: AtlasJob, atlasApi: AtlasApi, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val confirmAction = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf<RunDetail?>(null) }
    AtlasCard {
        Text(projected.title.ifBlank { projected.id }, style = MaterialTheme.typography.titleMedium)
        Text("${projected.status} · ${projected.domain}", color = MaterialTheme.colorScheme.secondary)
        LinearProgressIndicator(progress = { projected.progress }, modifier = Modifier.fillMaxWidth())
        Row {
            TextButton(onClick = { confirmAction.value = "start" }) { Text("Start") }
            TextButton(onClick = { confirmAction.value = "cancel" }, enabled = projected.cancellable) { Text("Cancel") }
            TextButton(onClick = { confirmAction.value = "retry" }, enabled = projected.retryable) { Text("Retry") }
            TextButton(onClick = { confirmAction.value = "schedule" }) { Text("Schedule") }
        }
        TextButton(onClick = {
            scope.launch {
                when (val result = atlasApi.runDetail(projected.id)) {
                    is TypedApiResult.Success -> detail.value = result.value
                    is TypedApiResult.Error -> actionError.value = result.message
                }
            }
        }) { Text("Details") }
        actionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        detail.value?.let { run ->
            run.events.forEach { event -> AtlasRow(event.type, event.payload.toString(), AtlasStateKind.Empty) }
            run.artifacts.forEach { artifact -> AtlasRow(artifact.name, "${artifact.mediaType} · ${artifact.sizeBytes} B", AtlasStateKind.Success) }
            TextButton(onClick = JobCardCloseDetail(detail)) { Text("Close") }
        }
    }
    confirmAction.value?.let { action ->
        AlertDialog(
            onDismissRequest = JobCardDismissConfirm(confirmAction),
            title = { Text("${action.replaceFirstChar { it.uppercase() }} this run?") },
            confirmButton = {
                Button(onClick = JobCardConfirmAction(scope, confirmAction, atlasApi, projected, onChanged, actionError)) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = JobCardDismissConfirm(confirmAction)) { Text("Cancel") } },
        )
    }
}


@Composable
private fun AntigravityAgentPanel(atlasApi: AtlasApi) {
    val scope = rememberCoroutineScope()
    val prompt = remember { mutableStateOf("") }
    val statusText = remember { mutableStateOf<String?>(null) }
    val authOk = remember { mutableStateOf(true) }
    val jobs = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    val selectedResult = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { refreshAgentJobs(scope, atlasApi, authOk, statusText, jobs) }
    AtlasPage {
        item { AtlasSectionHeader("Atlas AI jobs", "Prompts run on the Atlas server.") }
        item {
            AtlasCard {
                OutlinedTextField(
                    value = prompt.value,
                    onValueChange = { prompt.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Prompt") },
                )
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch(block = AntigravityAgentPanelSubmitJob(atlasApi, {}, prompt, statusText, scope, authOk, jobs, busy))
                    },
                    enabled = !busy.value && prompt.value.isNotBlank(),
                ) { Text("Run on server") }
                statusText.value?.let {
                    Text(it, color = if (authOk.value) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error)
                }
            }
        }
        selectedResult.value?.let { result ->
            item {
                AtlasCard {
                    Text(result)
                    TextButton(onClick = AntigravityClearSelectedResult(selectedResult)) { Text("Close") }
                }
            }
        }
        jobs.value.forEach { job ->
            item(key = job.optString("id")) {
                AtlasCard {
                    Text(job.optString("prompt").ifBlank { job.optString("id") }, maxLines = 2)
                    Text(job.optString("status"), color = MaterialTheme.colorScheme.secondary)
                    Row {
                        TextButton(onClick = { scope.launch(block = AntigravityJobDetailLoader(atlasApi, job, selectedResult)) }) { Text("Result") }
                        TextButton(onClick = { scope.launch(block = AntigravityJobCancel(atlasApi, job, scope, authOk, statusText, jobs)) }) { Text("Cancel") }
                    }
                }
            }
        }
    }
}

/** Reloads the agent job list; a failure goes to the status line. */
internal fun refreshAgentJobs(
    scope: CoroutineScope,
    atlasApi: AtlasApi,
    authOk: MutableState<Boolean>,
    statusText: MutableState<String?>,
    jobs: MutableState<List<JSONObject>>,
) {
    scope.launch {
        when (val result = atlasApi.antigravityJobs()) {
            is ApiResult.Success -> {
                val list = result.json?.optJSONArray("jobs")
                jobs.value = (0 until (list?.length() ?: 0)).mapNotNull { list?.optJSONObject(it) }
            }
            is ApiResult.Error -> {
                statusText.value = result.message
                authOk.value = result.code != 401
            }
        }
    }
}

