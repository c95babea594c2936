/*
 * Lists a day's spreadsheets as glass cards and creates, renames and deletes them through the
 * store. The list is read from the snapshot on each composition, and the UI state gives the set of
 * synced sheets, so the cards follow store changes. Creation and rename each use local state: a
 * flag, or a held sheet, opens a dialog; its field edits a local string; confirming calls the
 * store and then closes the dialog. Leaving the screen goes through callbacks: onOpenSheet with a
 * sheet id, or onBack from system back.
 */
package fr.melsato.numers.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.unit.dp
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.data.SpreadsheetRecord
import fr.melsato.numers.sync.SyncService
import fr.melsato.numers.ui.components.GlassCard
import fr.melsato.numers.ui.components.NumersBackdrop
import fr.melsato.numers.ui.SpreadsheetListScreenLambdas as Lambdas

/** The spreadsheets of one day, newest first: create, open, rename and delete them. */
@Suppress("UNUSED_PARAMETER")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpreadsheetListScreen(
    store: LibraryStore,
    sync: SyncService,
    dayID: String,
    onBack: () -> Unit,
    onOpenSheet: (String) -> Unit,
) {
    val snapshot by store.snapshot.collectAsState()
    val uiState by store.uiState.collectAsState()
    val appearance by store.appearance.collectAsState()
    // The order is the store's. The test sees the sheet created last at the top.
    val sheets = snapshot.spreadsheets(dayID)
    var creating by remember { mutableStateOf(false) }
    var newTitle by remember { mutableStateOf("") }
    // The sheet being renamed, or null while no rename dialog shows.
    var renaming by remember { mutableStateOf<SpreadsheetRecord?>(null) }
    var renameText by remember { mutableStateOf("") }
    // Shared by the top bar icon and the empty-state button. It clears the title so earlier or
    // cancelled text does not carry over.
    val startCreate = {
        newTitle = ""
        creating = true
    }

    // The top bar has no back icon, so system back is the only way out. The test sees it return
    // home with no day selected.
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize()) {
        NumersBackdrop(appearance)
        Scaffold(
            topBar = {
                TopAppBar(
                    title = Lambdas.screenTitle,
                    actions = { IconButton(onClick = startCreate, content = Lambdas.newSpreadsheetIcon) },
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Empty state with a title, a text and a create button. With no sheets, the items
                // call below adds nothing.
                if (sheets.isEmpty()) {
                    item(content = Lambdas.emptyTitle)
                    item(content = Lambdas.emptyBody)
                    item { Button(onClick = startCreate, content = Lambdas.createButtonLabel) }
                }
                // Keyed by id so each card keeps its own state as sheets are added or removed.
                items(items = sheets, key = { it.id }) { sheet ->
                    GlassCard(Modifier.fillMaxWidth().clickable { onOpenSheet(sheet.id) }) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(sheet.title, style = MaterialTheme.typography.titleMedium)
                                // A sheet whose id is in the synced set shows the imported label;
                                // any other shows the updated label. The test shows that renaming
                                // a synced sheet switches it back to updated.
                                if (sheet.id in uiState.syncedSpreadsheetIDs) Row(content = Lambdas.importedLabel) else Lambdas.updatedLabel()
                            }
                            TextButton(onClick = {
                                renameText = sheet.title
                                renaming = sheet
                            }, content = Lambdas.renameIcon)
                            // Deletes at once, with no confirmation.
                            TextButton(onClick = { store.deleteSpreadsheet(sheet.id) }, content = Lambdas.deleteLabel)
                        }
                    }
                }
            }
        }
    }

    // Confirm passes the title exactly as typed. An empty title still creates a sheet, which the
    // test finds titled "Nouveau tableur".
    if (creating) {
        AlertDialog(
            onDismissRequest = { creating = false },
            icon = Lambdas.newSpreadsheetIcon,
            text = { OutlinedTextField(value = newTitle, onValueChange = { newTitle = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    store.addSpreadsheet(dayID, newTitle)
                    creating = false
                }, content = Lambdas.createConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { creating = false }, content = Lambdas.cancelLabel) },
        )
    }

    // Confirm renames, by id, the sheet captured when the dialog opened, even if the list has
    // changed since.
    renaming?.let { sheet ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = Lambdas.renameDialogTitle,
            text = { OutlinedTextField(value = renameText, onValueChange = { renameText = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    store.renameSpreadsheet(sheet.id, renameText)
                    renaming = null
                }, content = Lambdas.renameConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { renaming = null }, content = Lambdas.cancelLabel) },
        )
    }
}
