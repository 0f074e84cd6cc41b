package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.qualevel.neural.data.FamilyPerson
import com.qualevel.neural.data.server.BackupItem
import com.qualevel.neural.data.server.ModelItem
import com.qualevel.neural.data.server.ModelJob
import com.qualevel.neural.data.server.StorageDisk
import com.qualevel.neural.data.server.StorageFilesystem
import com.qualevel.neural.data.server.StoragePool
import com.qualevel.neural.ui.components.AtlasCard
import com.qualevel.neural.ui.components.AtlasRow
import com.qualevel.neural.ui.components.AtlasStateKind
import java.text.DateFormat
import java.util.Date

/** An installed model; the buttons hand ("unload" or "delete", name) to [onAction] for confirmation. */
@Composable
fun ModelRow(model: ModelItem, onAction: (action: String, name: String) -> Unit) {
    AtlasCard {
        AtlasRow(
            model.name,
            "${formatBytesUi(model.sizeBytes)}${if (model.running) " · loaded" else ""}",
            if (model.running) AtlasStateKind.Success else AtlasStateKind.Empty,
        )
        Row {
            TextButton(onClick = { onAction("unload", model.name) }, enabled = model.running) { Text("Unload") }
            TextButton(onClick = { onAction("delete", model.name) }) { Text("Delete") }
        }
    }
}

@Composable
fun ModelJobRow(job: ModelJob) {
    AtlasCard {
        AtlasRow(job.model, "${job.status} · ${job.detail}", AtlasStateKind.Loading)
        LinearProgressIndicator(progress = { job.progress }, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
fun StoragePoolRow(pool: StoragePool) {
    AtlasRow(pool.name, "Pool", AtlasStateKind.Success)
}

@Composable
fun StorageFilesystemRow(filesystem: StorageFilesystem) {
    AtlasRow(filesystem.mount, "Filesystem", AtlasStateKind.Success)
}

@Composable
fun StorageDiskRow(disk: StorageDisk) {
    AtlasRow(disk.name, "Disk", AtlasStateKind.Success)
}

@Composable
fun BackupRow(backup: BackupItem) {
    AtlasRow(
        "${backup.kind.replaceFirstChar { it.uppercase() }} backup",
        if (backup.available) {
            "${formatAgeUi(backup.ageSeconds)} old · ${formatBytesUi(backup.archiveSizeBytes)} · ${backup.verificationStatus}"
        } else {
            "Not available"
        },
        if (backup.available && backup.fresh) AtlasStateKind.Success else AtlasStateKind.Offline,
    )
}

@Composable
fun FamilyPersonRow(person: FamilyPerson) {
    AtlasRow(person.displayName, "${person.relation} · ${person.voiceProfiles} voice profile(s)", AtlasStateKind.Success)
}

/** Shows when the backup status on screen was read; [refresh] changes with every reload. */
@Composable
fun BackupCheckedAt(refresh: Int) {
    val checkedAt = remember(refresh) { Date() }
    Text("Checked at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(checkedAt)}")
}
