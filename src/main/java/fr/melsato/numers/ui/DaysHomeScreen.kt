/*
 * Shows the list of days held by the store and lets the user open, rename, create or erase them,
 * with a sync status pill at the bottom and a dialog for setting up Wi‑Fi Direct. DaysHomeScreen
 * collects the store snapshot, the appearance and the sync status as Compose state, so any new
 * value from these flows redraws the screen. Opening, creating and erasing go through the caller's
 * callbacks, while renaming calls store.renameDay directly. Remembered local flags decide whether
 * the erase menu, the Wi‑Fi Direct dialog and the rename dialog are shown. WifiDirectDialog
 * watches the sync service's Wi‑Fi Direct state and turns each state into text plus a start or
 * stop action.
 */
package fr.melsato.numers.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.melsato.numers.data.DayRecord
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.sync.SyncService
import fr.melsato.numers.sync.WifiDirectState
import fr.melsato.numers.ui.components.NumersBackdrop
import fr.melsato.numers.ui.components.SyncStatusPill

/**
 * Opening a day hands its id to onOpenDay. Erasing runs onEraseAll as soon as the single menu item
 * is chosen, with no dialog in between.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DaysHomeScreen(
    store: LibraryStore,
    sync: SyncService,
    onOpenDay: (String) -> Unit,
    onCreateDay: () -> Unit,
    onEraseAll: () -> Unit
) {
    // Each value these flows emit triggers a recomposition, and days is derived again from
    // snapshot.sortedDays every time.
    val snapshot by store.snapshot.collectAsState()
    val appearance by store.appearance.collectAsState()
    val status by sync.status.collectAsState()
    val days = snapshot.sortedDays
    // These values live in remember, so they survive recompositions but not a configuration
    // change. A non-null renaming holds the day whose rename dialog is open. renameText is the
    // editable buffer for that dialog.
    var showErase by remember { mutableStateOf(false) }
    var showWifiDirect by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<DayRecord?>(null) }
    var renameText by remember { mutableStateOf("") }

    // Later children draw on top. The backdrop comes first, then the Scaffold, whose transparent
    // container lets the backdrop show through, and the pill box comes last so it floats over the
    // list.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NumersBackdrop(appearance)
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column(verticalArrangement = Arrangement.Center) {
                            Text("NUMERS")
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "On commence ?",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.outline
                            )
                        }
                    },
                    actions = {
                        IconButton(onClick = { showWifiDirect = true }) {
                            Icon(Icons.Outlined.Wifi, "Wi‑Fi Direct")
                        }
                        IconButton(onClick = onCreateDay) { Icon(Icons.Filled.Add, "Nouveau jour") }
                        Box {
                            // The reset icon only opens a one-item menu anchored in this Box. A
                            // single tap therefore never calls onEraseAll.
                            IconButton(onClick = { showErase = true }) {
                                Icon(Icons.Outlined.RestartAlt, "Effacer tout et recommencer")
                            }
                            // Tapping outside the menu clears showErase and erases nothing.
                            DropdownMenu(expanded = showErase, onDismissRequest = { showErase = false }) {
                                // The flag is cleared before onEraseAll runs, so the menu is
                                // closed whatever the callback then does.
                                DropdownMenuItem(
                                    text = { Text("Effacer tout et recommencer") },
                                    onClick = {
                                        showErase = false
                                        onEraseAll()
                                    }
                                )
                            }
                        }
                    }
                )
            },
            containerColor = Color.Transparent
        ) { padding ->
            if (days.isEmpty()) {
                // This empty state appears only when sortedDays is empty. Its button calls the
                // same onCreateDay as the add icon in the top bar.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        Icons.Outlined.CalendarMonth,
                        null,
                        modifier = Modifier.height(48.dp),
                        tint = MaterialTheme.colorScheme.outline
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("Deux colonnes, zéro friction", style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Créez un jour, ouvrez un tableur, puis inscrivez le numéro de photo et le numéro attribué.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(20.dp))
                    Button(onClick = onCreateDay) { Text("Commencer") }
                }
            } else {
                // The 88dp bottom padding lets the last card scroll clear of the sync pill, which
                // is drawn over the bottom of the list.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by id keeps each card tied to its day when the list changes, and
                    // LazyColumn throws if two days share an id. The entry count is read from
                    // store.snapshot.value at that moment, and a day with no entry in entriesByDay
                    // shows 0.
                    items(items = days, key = { it.id }) { day ->
                        val count = store.snapshot.value.entriesByDay[day.id]?.size ?: 0
                        ElevatedCard(modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenDay(day.id) }) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(day.name, style = MaterialTheme.typography.titleMedium)
                                    Spacer(Modifier.height(4.dp))
                                    // For example, count 1 gives "1 correspondance", while 0 or 3
                                    // give "0 correspondances" or "3 correspondances".
                                    val mappings = if (count == 1) "1 correspondance" else "$count correspondances"
                                    Text(mappings, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                                }
                                // The buffer is filled with the current name before renaming is
                                // set, so the dialog opens with the existing name already in the
                                // field.
                                TextButton(onClick = {
                                    renameText = day.name
                                    renaming = day
                                }) { Text("Renommer") }
                            }
                        }
                    }
                }
            }
        }
        // The status is collected above, so the pill updates as it changes.
        Box(
            modifier = Modifier.fillMaxSize().padding(bottom = 20.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            SyncStatusPill(status = status) {
                // A tap calls sync.restart only while the status reports no connection. A tap
                // while connected does nothing.
                if (!status.isConnected) sync.restart()
            }
        }
    }

    // Closing this dialog only hides it and does not call stopWifiDirect, so any direct link
    // already open stays open.
    if (showWifiDirect) WifiDirectDialog(sync) { showWifiDirect = false }

    // Confirming passes renameText exactly as typed, with no trimming here, and then clears
    // renaming to close the dialog. Cancelling or dismissing only clears renaming, and the name
    // stays unchanged.
    renaming?.let { day ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text("Renommer le jour") },
            text = { OutlinedTextField(value = renameText, onValueChange = { renameText = it }, singleLine = true) },
            confirmButton = { Button(onClick = { store.renameDay(day.id, renameText); renaming = null }) { Text("Enregistrer") } },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text("Annuler") } }
        )
    }
}

/**
 * Each of the four WifiDirectState cases gets its own message. In the Ready state the network name
 * and passphrase are shown so they can be typed on the other machine.
 */
@Composable
private fun WifiDirectDialog(service: SyncService, onDismiss: () -> Unit) {
    val state by service.wifiDirect.state.collectAsState()
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Wi‑Fi Direct") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // state is a delegated property, so it is copied into current here. That lets the
                // Ready and Failed branches smart-cast and read credentials and message.
                when (val current = state) {
                    WifiDirectState.Idle -> Text("Ouvre un réseau direct. Sur le Mac, rejoignez-le dans les réglages Wi‑Fi, puis choisissez cet appareil dans NUMERS.")
                    WifiDirectState.Starting -> Text("Ouverture du lien direct…")
                    is WifiDirectState.Ready -> {
                        Text("Sur le Mac : Réglages → Wi‑Fi, puis ce réseau.")
                        // The SSID and passphrase come from the Ready state's credentials and are
                        // shown in plain text on separate lines under their labels.
                        Text("Réseau\n${current.credentials.ssid}", style = MaterialTheme.typography.bodyLarge)
                        Text("Mot de passe\n${current.credentials.passphrase}", style = MaterialTheme.typography.bodyLarge)
                    }
                    is WifiDirectState.Failed -> Text(current.message)
                }
            }
        },
        confirmButton = {
            if (state is WifiDirectState.Ready || state == WifiDirectState.Starting) {
                // While the state is Ready or Starting, the confirm button stops the link. In Idle
                // or Failed it starts one, so a failure can be retried from the same button.
                TextButton(onClick = { service.stopWifiDirect() }) { Text("Fermer") }
            } else {
                TextButton(onClick = { service.startWifiDirect() }) { Text("Ouvrir") }
            }
        },
        dismissButton = {
            Row {
                (state as? WifiDirectState.Ready)?.let { ready ->
                    TextButton(onClick = {
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("NUMERS Wi‑Fi Direct", ready.credentials.passphrase))
                    }) { Text("Copier") }
                }
                // The Copier button, shown only in Ready, puts just the passphrase on the system
                // clipboard through ClipboardManager. "Plus tard" only calls onDismiss and leaves
                // the Wi‑Fi Direct state untouched.
                TextButton(onClick = onDismiss) { Text("Plus tard") }
            }
        }
    )
}
