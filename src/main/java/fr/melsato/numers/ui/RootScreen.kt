/*
 * Hosts the app's three-level navigation (days home, a day's spreadsheet list, a spreadsheet
 * editor) over a shared LibraryStore and SyncService, and overlays dialogs for creating a day,
 * erasing spreadsheets and showing import results. Navigation callbacks write the selected day and
 * spreadsheet IDs into the store's UI state before navigating. On first composition that saved
 * selection is replayed onto the back stack. Dialog flags live in rememberSaveable state, while
 * the import dialog follows the store's importBanner flow and is cleared only through the store.
 */
package fr.melsato.numers.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.sync.SyncService

@Composable
fun RootScreen(store: LibraryStore, sync: SyncService) {
    val navController = rememberNavController()
    val uiState by store.uiState.collectAsState()
    val importBanner by store.importBanner.collectAsState()

    var showNewDay by rememberSaveable { mutableStateOf(false) }
    var newDayName by rememberSaveable { mutableStateOf("") }
    var confirmErase by rememberSaveable { mutableStateOf(false) }
    // Saved across recreation so the restore effect, which runs again when composition restarts,
    // does not push destinations a second time onto a back stack the saveable nav controller
    // already restored.
    var restored by rememberSaveable { mutableStateOf(false) }

    // Restore the last navigation position once, if it still exists.
    LaunchedEffect(Unit) {
        if (restored) return@LaunchedEffect
        // Reads the selection once, as collected at the moment the effect starts; later state
        // changes do not retrigger this effect.
        val dayId = uiState.selectedDayID
        val sheetId = uiState.selectedSpreadsheetID
        // Pushing the day before the sheet builds the stack home, day, sheet, so Back from a
        // restored editor lands in that day's list; each ID is checked against the store so
        // deleted items are skipped.
        if (dayId != null && store.day(dayId) != null) {
            navController.navigate("day/$dayId")
            if (sheetId != null && store.spreadsheet(sheetId) != null) {
                navController.navigate("sheet/$sheetId")
            }
        }
        // Set even when nothing was restored, so the effect does nothing on later runs.
        restored = true
    }

    NavHost(navController = navController, startDestination = "home") {
        composable("home") {
            DaysHomeScreen(
                store = store,
                sync = sync,
                onOpenDay = { dayId ->
                    store.updateUIState(dayId, store.uiState.value.selectedSpreadsheetID)
                    navController.navigate("day/$dayId")
                },
                onCreateDay = {
                    newDayName = ""
                    showNewDay = true
                },
                onEraseAll = { confirmErase = true }
            )
        }
        composable(
            route = "day/{dayId}",
            arguments = listOf(navArgument("dayId") { type = NavType.StringType })
        ) { entry ->
            val dayId = entry.arguments?.getString("dayId") ?: return@composable
            SpreadsheetListScreen(
                store = store,
                sync = sync,
                dayID = dayId,
                onBack = {
                    store.updateUIState(null, null)
                    navController.popBackStack()
                },
                onOpenSheet = { sheetId ->
                    store.updateUIState(dayId, sheetId)
                    navController.navigate("sheet/$sheetId")
                }
            )
        }
        composable(
            route = "sheet/{sheetId}",
            arguments = listOf(navArgument("sheetId") { type = NavType.StringType })
        ) { entry ->
            val sheetId = entry.arguments?.getString("sheetId") ?: return@composable
            SpreadsheetEditorScreen(
                store = store,
                sync = sync,
                spreadsheetID = sheetId,
                onBack = { navController.popBackStack() }
            )
        }
    }

    if (showNewDay) {
        AlertDialog(
            onDismissRequest = { showNewDay = false },
            title = { Text("New day") },
            text = {
                OutlinedTextField(
                    value = newDayName,
                    onValueChange = { newDayName = it },
                    label = { Text("Name") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val name = newDayName.trim()
                    if (name.isNotEmpty()) {
                        val day = store.addDay(name)
                        // A new day starts with no spreadsheet selected.
                        store.updateUIState(day.id, null)
                        navController.navigate("day/${day.id}")
                    }
                    showNewDay = false
                }) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showNewDay = false }) { Text("Cancel") } }
        )
    }

    if (confirmErase) {
        AlertDialog(
            onDismissRequest = { confirmErase = false },
            title = { Text("Erase all spreadsheets?") },
            text = { Text("This removes every spreadsheet from every day. Days are kept. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    store.deleteAllSpreadsheets()
                    confirmErase = false
                }) { Text("Erase") }
            },
            dismissButton = { TextButton(onClick = { confirmErase = false }) { Text("Cancel") } }
        )
    }

    // Shown whenever the store holds a non-null message; dismissing or pressing OK both clear it
    // in the store, which removes the dialog on the next collection.
    importBanner?.let { message ->
        AlertDialog(
            onDismissRequest = { store.clearImportBanner() },
            title = { Text("Import") },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { store.clearImportBanner() }) { Text("OK") } }
        )
    }
}
