/*
 * Builds one spreadsheet list item as a RowEditor, handing it per-row callbacks that each capture
 * the store, spreadsheet id and that row. Edits, inserts and deletes reach the store by row id;
 * focus changes and successful inserts write the shared focused state, whose current value the
 * editor also reads.
 */
package fr.melsato.numers.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.data.RowRecord
import fr.melsato.numers.data.SpreadsheetRecord

internal class SpreadsheetItemContent(
    private val items: List<RowRecord>,
    private val store: LibraryStore,
    private val spreadsheetID: String,
    private val sheet: SpreadsheetRecord,
    private val focused: MutableState<Pair<String, Column>?>
) {
    @Suppress("UnusedParameter")
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws; the delete rule below checks
        // sheet.rows instead.
        val row = items[index]
        RowEditor(
            row = row,
            focused = focused.value,
            onFocused = RowFocusHandler(focused),
            onPhotoNumberChange = UpdateRowPhotoNumber(store, spreadsheetID, row),
            onAssignedNumberChange = UpdateRowAssignedNumber(store, spreadsheetID, row),
            onAssignedFocused = FocusAssignedColumn(row, focused),
            onLastFieldDone = FocusNextRowPhoto(sheet, row, focused),
            onInsertAbove = InsertRowAboveAndFocus(store, spreadsheetID, row, focused),
            onInsertBelow = InsertRowBelowAndFocus(store, spreadsheetID, row, focused),
            // The only row, or a blank trailing row, cannot be deleted.
            canDelete = sheet.rows.size > 1 && (!row.isBlank || sheet.rows.lastOrNull()?.id != row.id),
            onDelete = DeleteRowAction(store, spreadsheetID, row)
        )
    }
}
