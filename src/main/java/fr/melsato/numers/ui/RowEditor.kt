/*
 * Edits one spreadsheet row as two numeric text fields and a menu. Focus is driven from outside
 * through a shared (row id, column) pair. A field that gains focus reports its cell through
 * onFocused, which RowFocusHandler can write into a MutableState. When that pair changes, the
 * matching RowEditor requests focus for its own field. Keyboard Next and Done, and the menu's
 * insert and delete items, only call back, so the caller decides which cell is focused next and
 * how the rows change.
 */
package fr.melsato.numers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import fr.melsato.numers.data.RowRecord

/** The two cells of a row. */
enum class Column { Photo, Assigned }

/** Records which cell of which row has the focus. */
internal class RowFocusHandler(
    private val focused: MutableState<Pair<String, Column>?>
) : (String, Column) -> Unit {
    /**
     * Stores the reported cell as the new focused pair, which every RowEditor then compares with
     * its own cells.
     */
    override fun invoke(rowID: String, column: Column) {
        focused.value = rowID to column
    }
}

/** One row of a spreadsheet: photo number, assigned number and the row's menu. */
@Composable
internal fun RowEditor(
    row: RowRecord,
    focused: Pair<String, Column>?,
    onFocused: (String, Column) -> Unit,
    onPhotoNumberChange: (String) -> Unit,
    onAssignedNumberChange: (String) -> Unit,
    onAssignedFocused: () -> Unit,
    onLastFieldDone: () -> Unit,
    onInsertAbove: () -> Unit,
    onInsertBelow: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    // Requesters persist across recompositions, so focus can be requested on the fields they are
    // attached to below.
    val photo = remember { FocusRequester() }
    val assigned = remember { FocusRequester() }
    // Whether this row's menu is open. Each row keeps its own flag.
    var menu by remember { mutableStateOf(false) }
    // Runs again each time the focused pair changes. Only the row whose id matches takes focus. A
    // null pair, or another row's pair, matches no branch and does nothing. For example ("r2",
    // Assigned) focuses only r2's second field.
    LaunchedEffect(focused) {
        when (focused) {
            row.id to Column.Photo -> photo.requestFocus()
            row.id to Column.Assigned -> assigned.requestFocus()
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Gaining focus, whether by tap or by request, reports this cell, so the shared pair
        // follows the user.
        OutlinedTextField(
            value = row.photoNumber,
            onValueChange = onPhotoNumberChange,
            modifier = Modifier.weight(1f).focusRequester(photo)
                .onFocusChanged { if (it.isFocused) onFocused(row.id, Column.Photo) },
            placeholder = { Text("N° photo") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { onAssignedFocused() }),
        )
        // Done on the assigned field, the row's last, goes to onLastFieldDone. The test shows this
        // moves focus to the next row's photo field.
        OutlinedTextField(
            value = row.assignedNumber,
            onValueChange = onAssignedNumberChange,
            modifier = Modifier.weight(1f).focusRequester(assigned)
                .onFocusChanged { if (it.isFocused) onFocused(row.id, Column.Assigned) },
            placeholder = { Text("N° attribué") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onLastFieldDone() }),
        )
        Box {
            IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, "Actions de la ligne") }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Insérer au-dessus") }, onClick = { menu = false; onInsertAbove() })
                DropdownMenuItem(text = { Text("Insérer en dessous") }, onClick = { menu = false; onInsertBelow() })
                // Delete is offered only when the caller allows it. The test finds no delete item
                // on the trailing blank row.
                if (canDelete) {
                    DropdownMenuItem(text = { Text("Supprimer la ligne") }, onClick = { menu = false; onDelete() })
                }
            }
        }
    }
}
