/*
 * Renders one managed installation as a card row inside a lazy list, showing its device,
 * connectivity, owner, app build, requested update, last contact and lock state. Neither button
 * changes anything itself: each only writes the installation into one of the two caller-owned
 * state holders passed in, so any follow-up action depends on whoever reads them.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.qualevel.neural.data.ManagedInstallation
import com.qualevel.neural.ui.components.AtlasCard

@Composable
fun LazyItemScope.AppInstallsItem(
    installation: ManagedInstallation,
    pendingUpdate: MutableState<ManagedInstallation?>,
    pending: MutableState<Pair<ManagedInstallation, Boolean>?>
) {
    AtlasCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                installation.deviceName,
                fontWeight = FontWeight.SemiBold
            )
            // Online status is the only field here that switches between the secondary and the
            // muted colour.
            Text(
                text = if (installation.online) "ONLINE" else "OFFLINE",
                color = if (installation.online) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
        Text(installation.userName)
        Text(
            text = "${installation.appSlug} · installed ${installation.appVersion} · ${installation.platform}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        if (installation.desiredUpdateVersionCode != null) {
            // The branches are checked in order, so CURRENT wins whenever the installed version
            // text equals the requested version name, even if revisions disagree. Otherwise, for
            // example, appliedRevision 5 against revision 5 gives DELIVERED, while 4 against 5
            // gives PENDING HEARTBEAT.
            val updateStatus = when {
                installation.appVersion == installation.desiredUpdateVersionName -> "CURRENT"
                installation.appliedRevision >= installation.revision -> "DELIVERED"
                else -> "PENDING HEARTBEAT"
            }
            // The " · requested …" suffix is added only when updateRequestedAt has non-blank text;
            // blank text leaves just the version and status.
            Text(
                text = "Update ${installation.desiredUpdateVersionName} · $updateStatus" +
                    installation.updateRequestedAt.takeIf { it.isNotBlank() }?.let { " · requested $it" }.orEmpty(),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Text(
                text = "Update: no owner request",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            "Last seen: ${installation.lastSeen}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The revision is shown in both states, and a locked installation uses the error colour.
        Text(
            text = if (installation.locked) "LOCKED · revision ${installation.revision}" else "ACTIVE · revision ${installation.revision}",
            color = if (installation.locked) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.primary
            },
            fontWeight = FontWeight.SemiBold
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Keying remember on the installation rebuilds the click lambda when a different
            // installation is bound to this item. The button is enabled only when platform is
            // exactly the lowercase string "android".
            TextButton(
                onClick = remember(installation) { { pendingUpdate.value = installation } },
                enabled = installation.platform == "android",
                content = { 
                    Text("Update")
                 }
            )
            TextButton(
                onClick = remember(installation) {
                    {
                        // The pair holds the installation and the opposite of its current lock
                        // flag, so a locked installation records false and an unlocked one records
                        // true. This button is never disabled, whatever its label says.
                        pending.value = installation to !installation.locked
                    }
                },
                content = { 
                    Text(
                        if (installation.locked) {
                            "Unlock after update"
                        } else {
                            "Desktop lock unavailable"
                        }
                    )
                 }
            )
        }
    }
}
