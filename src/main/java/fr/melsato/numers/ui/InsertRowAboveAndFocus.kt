package fr.melsato.numers.ui

import androidx.compose.runtime.MutableState
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.data.RowRecord

/**
 * Inserts a row above this one (before = true), then focuses its photo cell; a null result leaves
 * focus unchanged.
 */
internal class InsertRowAboveAndFocus(
    private val store: LibraryStore,
    private val spreadsheetID: String,
    private val row: RowRecord,
    private val focused: MutableState<Pair<String, Column>?>
) : () -> Unit {
    override fun invoke() {
        store.insertRow(spreadsheetID, row.id, before = true)
            ?.let { focused.value = it.id to Column.Photo }
    }
}
