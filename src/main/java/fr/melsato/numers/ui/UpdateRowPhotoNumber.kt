package fr.melsato.numers.ui

import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.data.RowRecord

/**
 * Edit callback bound to one row; it writes only the photo number, by the row's id, into the given
 * spreadsheet.
 */
internal class UpdateRowPhotoNumber(
    private val store: LibraryStore,
    private val spreadsheetID: String,
    private val row: RowRecord
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        store.updateRow(spreadsheetID, row.id, photoNumber = newValue)
    }
}
