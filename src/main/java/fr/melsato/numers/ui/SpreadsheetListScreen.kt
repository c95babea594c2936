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
import fr.melsato.numers.ui.`ComposableSingletons$SpreadsheetListScreenKt` as Lambdas

// Static content comes from the lambdas of SpreadsheetListScreenLambdas.kt: a composable lambda of
// this file that captured nothing would be generated into a class of that same name.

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
    val sheets = snapshot.spreadsheets(dayID)
    var creating by remember { mutableStateOf(false) }
    var newTitle by remember { mutableStateOf("") }
    var renaming by remember { mutableStateOf<SpreadsheetRecord?>(null) }
    var renameText by remember { mutableStateOf("") }
    val startCreate = {
        newTitle = ""
        creating = true
    }

    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize()) {
        NumersBackdrop(appearance)
        Scaffold(
            topBar = {
                TopAppBar(
                    title = Lambdas.lambda_1,
                    actions = { IconButton(onClick = startCreate, content = Lambdas.lambda_2) },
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
                if (sheets.isEmpty()) {
                    item(content = Lambdas.lambda_4)
                    item(content = Lambdas.lambda_5)
                    item { Button(onClick = startCreate, content = Lambdas.lambda_6) }
                }
                items(items = sheets, key = { it.id }) { sheet ->
                    GlassCard(Modifier.fillMaxWidth().clickable { onOpenSheet(sheet.id) }) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(sheet.title, style = MaterialTheme.typography.titleMedium)
                                if (sheet.id in uiState.syncedSpreadsheetIDs) Row(content = Lambdas.lambda_7) else Lambdas.lambda_8()
                            }
                            TextButton(onClick = {
                                renameText = sheet.title
                                renaming = sheet
                            }, content = Lambdas.lambda_11)
                            TextButton(onClick = { store.deleteSpreadsheet(sheet.id) }, content = Lambdas.lambda_16)
                        }
                    }
                }
            }
        }
    }

    if (creating) {
        AlertDialog(
            onDismissRequest = { creating = false },
            icon = Lambdas.lambda_2,
            text = { OutlinedTextField(value = newTitle, onValueChange = { newTitle = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    store.addSpreadsheet(dayID, newTitle)
                    creating = false
                }, content = Lambdas.lambda_3)
            },
            dismissButton = { TextButton(onClick = { creating = false }, content = Lambdas.lambda_15) },
        )
    }

    renaming?.let { sheet ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = Lambdas.lambda_13,
            text = { OutlinedTextField(value = renameText, onValueChange = { renameText = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    store.renameSpreadsheet(sheet.id, renameText)
                    renaming = null
                }, content = Lambdas.lambda_14)
            },
            dismissButton = { TextButton(onClick = { renaming = null }, content = Lambdas.lambda_15) },
        )
    }
}
