/*
 * Confirms a pending day rename: on click it passes the day's id and the current renameText value
 * to the store, then sets renameDay to null so no day is left pending rename.
 */
package fr.melsato.numers.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.melsato.numers.data.DayRecord
import fr.melsato.numers.data.LibraryStore

private class DaysHomeScreenConfirmRename(
    private val store: LibraryStore,
    private val day: DayRecord,
    private val renameText: MutableState<String>,
    private val renameDay: MutableState<DayRecord?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                store.renameDay(day.id, renameText.value)
                renameDay.value = null
            },
        ) { DaysHomeScreenRenameConfirmLabel() }
    }
}
