package fr.melsato.numers.ui

import androidx.compose.runtime.MutableState
import fr.melsato.numers.data.RowRecord
import fr.melsato.numers.data.SpreadsheetRecord

internal class FocusNextRowPhoto(
    private val sheet: SpreadsheetRecord,
    private val row: RowRecord,
    private val focused: MutableState<Pair<String, Column>?>
) : () -> Unit {
    override fun invoke() {
        // Moves focus to the photo cell of the following row, or clears it past the last row.
        val rowIndex = sheet.rows.indexOfFirst { it.id == row.id }
        // If the row is no longer in the sheet, indexOfFirst gives -1, so next is 0 and focus
        // jumps to the first row.
        val next = rowIndex + 1
        // Past the last row getOrNull yields null, which clears focus.
        focused.value = sheet.rows.getOrNull(next)?.let { it.id to Column.Photo }
    }
}
