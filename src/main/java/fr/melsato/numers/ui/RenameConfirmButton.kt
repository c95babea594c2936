package fr.melsato.numers.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.melsato.numers.data.LibraryStore

// Confirm button of the rename dialog: stores the new name and closes the dialog.
@Composable
internal fun RenameConfirmButton(
    store: LibraryStore,
    spreadsheetID: String,
    renameText: MutableState<String>,
    showRename: MutableState<Boolean>
) {
    // Rename is stored before the dialog closes; renameText is passed as typed, and an empty or
    // duplicate name goes to the store unchecked here.
    TextButton(onClick={
        store.renameSpreadsheet(spreadsheetID, renameText.value)
        showRename.value=false
    }, content=SpreadsheetEditorScreenLambdas.renameConfirmLabel)
}
