/*
 * Shows one spreadsheet as a lazy list of rows over the shared backdrop, under a top bar with back
 * and rename actions. It collects the library snapshot and appearance as state, so any store
 * change recomposes it. The focused cell lives in one MutableState that is given to every row's
 * content and to a trailing spacer item, which also gets whether the keyboard is visible. While
 * the screen is in composition the sheet is marked open in the store, and the mark is cleared when
 * the screen leaves.
 */
package fr.melsato.numers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import fr.melsato.numers.R
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.data.RowRecord
import fr.melsato.numers.sync.SyncService
import fr.melsato.numers.ui.components.NumersBackdrop

// Shared composable lambdas of the spreadsheet editor.
internal object SpreadsheetEditorScreenLambdas {
    /**
     * A composable RowScope lambda held in a val, so the same instance can be passed as button
     * content.
     */
    internal val renameConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.tabs_rename_confirm))
    }
}

/** Edits one spreadsheet: a RowEditor per row, a blank row kept at the end, and its rename. */
@Suppress("UNUSED_PARAMETER")
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun SpreadsheetEditorScreen(
    store: LibraryStore,
    sync: SyncService,
    spreadsheetID: String,
    onBack: () -> Unit,
) {
    val snapshot by store.snapshot.collectAsState()
    val appearance by store.appearance.collectAsState()
    // Null until a field gains focus; afterwards it holds the row id and column of the focused
    // cell.
    val focused = remember { mutableStateOf<Pair<String, Column>?>(null) }
    val showRename = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    // Read during composition, so the screen recomposes when the keyboard shows or hides.
    val imeVisible = WindowInsets.isImeVisible

    // The sheet counts as open for as long as the editor shows it.
    DisposableEffect(spreadsheetID) {
        store.setSpreadsheetOpen(spreadsheetID, true)
        onDispose { store.setSpreadsheetOpen(spreadsheetID, false) }
    }
    // A sheet absent from the snapshot, such as one just deleted, draws nothing, not even the
    // rename dialog. The open mark stays set until the screen leaves.
    val sheet = snapshot.spreadsheet(spreadsheetID) ?: return

    Box(Modifier.fillMaxSize()) {
        NumersBackdrop(appearance)
        // The transparent container lets the backdrop show through.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(sheet.title) },
                    navigationIcon = {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour") }
                    },
                    actions = {
                        IconButton(onClick = {
                            renameText.value = sheet.title
                            showRename.value = true
                        }) { Icon(Icons.Outlined.Edit, "Renommer le tableur") }
                    },
                )
            },
            containerColor = Color.Transparent,
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows come from the current snapshot, so every edit through the store redraws the
                // list.
                val rows = sheet.rows
                val content = SpreadsheetItemContent(rows, store, spreadsheetID, sheet, focused)
                // Keys are row ids, so inserting or deleting a row leaves every other row's
                // remembered state and focus requesters with that row. The null content type puts
                // every row in a single type.
                items(
                    count = rows.size,
                    key = ItemKeyAdapter({ (it as RowRecord).id }, rows),
                    contentType = ItemContentTypeAdapter(NullContentType, rows),
                ) { index -> content.invoke(this, index) }
                val spacer = ImeSpacerItem(imeVisible, focused)
                // One extra item after the rows, built from keyboard visibility and the focused
                // cell.
                item { spacer.invoke(this) }
            }
        }
    }

    // The field starts from the title copied when the edit icon was pressed. Cancel and dismiss
    // close the dialog without saving.
    if (showRename.value) {
        AlertDialog(
            onDismissRequest = { showRename.value = false },
            title = { Text("Renommer le tableur") },
            text = {
                OutlinedTextField(value = renameText.value, onValueChange = { renameText.value = it }, singleLine = true)
            },
            confirmButton = { RenameConfirmButton(store, spreadsheetID, renameText, showRename) },
            dismissButton = { TextButton(onClick = { showRename.value = false }) { Text(stringResource(R.string.tabs_rename_cancel)) } },
        )
    }
}
