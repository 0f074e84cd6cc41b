/*
 * Renders a card for the build job held in BuildProgressStore.active, and renders nothing when no
 * job is active. While the card is shown, it asks the store to poll through atlasApi, keyed on the
 * job id. It then shows the build kind and percent, a progress line, a progress bar, the status
 * and ETA, a scrollable tail of activity lines, and the error once the job has ended. Each new
 * value emitted by the store recomposes the card.
 */
package com.qualevel.neural.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualevel.neural.build.BuildProgressStore
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.ui.theme.atlasCyan
import com.qualevel.neural.ui.theme.atlasText
import com.qualevel.neural.ui.theme.atlasTextDim

/** Build progress card with a recent activity log; shown only while a build is active. */
@Composable
fun LiveBuildProgressCard(
    atlasApi: AtlasApi,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the store's flow; the early return on null means no UI is
    // emitted and the polling effect below is never launched.
    val job = BuildProgressStore.active.collectAsState().value ?: return
    val scroll = rememberScrollState()

    // The effect runs again only when jobId or atlasApi changes, so ordinary recompositions for
    // progress updates do not call ensurePolling again.
    LaunchedEffect(job.jobId, atlasApi) {
        BuildProgressStore.ensurePolling(atlasApi)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xCC0B1220), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any kind other than "website", including an empty one, is labelled as an Android
            // build.
            Text(
                if (job.kind == "website") "Website build" else "Android build",
                color = atlasCyan,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
            Text("${job.percent}%", color = atlasText, fontWeight = FontWeight.Bold)
        }

        // Falls back to the status text when the progress message is blank.
        Text(
            job.progress.ifBlank { job.status },
            color = atlasTextDim,
            style = MaterialTheme.typography.bodySmall,
        )

        // The percent is scaled to the indicator's 0..1 range and clamped, so 130 gives 1.0 and -5
        // gives 0.0.
        LinearProgressIndicator(
            progress = { (job.percent / 100f).coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
            color = atlasCyan,
            trackColor = Color(0x3344D7FF),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(job.status, color = atlasTextDim, style = MaterialTheme.typography.labelSmall)
            if (job.etaLabel.isNotBlank()) {
                Text(job.etaLabel, color = atlasTextDim, style = MaterialTheme.typography.labelSmall)
            }
        }

        if (job.activity.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 140.dp)
                    .verticalScroll(scroll)
                    .background(Color(0x22000000), RoundedCornerShape(8.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Only the newest 16 entries are drawn; with 40 entries, entries 25 through 40
                // appear.
                job.activity.takeLast(16).forEach { line ->
                    Text(
                        "› ${line.text}",
                        color = atlasTextDim,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp,
                    )
                }
            }
        }

        // Both conditions are required, so an error reported while the job is still running stays
        // hidden.
        if (job.error.isNotBlank() && job.terminal) {
            Text(job.error, color = Color(0xFFFF8A9A), style = MaterialTheme.typography.bodySmall)
        }
    }
}
