/*
 * Shows a sync status's title in a round, raised surface that can be tapped.
 */
package fr.melsato.numers.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.melsato.numers.sync.SyncStatus

/** Rounded label showing the sync status; a tap calls [onClick]. */
@Composable
fun SyncStatusPill(status: SyncStatus, onClick: () -> Unit) {
    // Giving onClick to Surface makes the whole pill the tap target. CircleShape on a box wider
    // than it is tall gives fully rounded ends.
    Surface(onClick = onClick, shape = CircleShape, tonalElevation = 3.dp, shadowElevation = 2.dp) {
        Text(
            status.title,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
