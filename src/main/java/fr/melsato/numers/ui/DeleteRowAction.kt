/*
 * Deletion callback bound to one row; invoking it asks the store to delete that row's id.
 */
package fr.melsato.numers.ui

import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.data.RowRecord

internal class DeleteRowAction(
    private val store: LibraryStore,
    private val spreadsheetID: String,
    private val row: RowRecord
) : () -> Unit {
    override fun invoke() {
        store.deleteRow(spreadsheetID, row.id)
    }
}
