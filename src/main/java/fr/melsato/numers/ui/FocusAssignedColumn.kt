/*
 * Callback bound to one row; invoking it sets the shared focus to that row's Assigned column.
 */
package fr.melsato.numers.ui

import androidx.compose.runtime.MutableState
import fr.melsato.numers.data.RowRecord

internal class FocusAssignedColumn(
    private val row: RowRecord,
    private val focused: MutableState<Pair<String, Column>?>
) : () -> Unit {
    override fun invoke() {
        focused.value = row.id to Column.Assigned
    }
}
