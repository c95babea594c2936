/*
 * Renders one day row of a lazy list. It picks the DayRecord at the given index and counts that
 * day's spreadsheets in the store. It then hands both, with the shared rename state, to
 * DaysHomeCard inside a full-width GlassCard.
 */
package fr.melsato.numers.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import fr.melsato.numers.data.DayRecord
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.ui.components.GlassCard

private class DaysHomeScreenItem(
    private val items: List<DayRecord>,
    private val store: LibraryStore,
    private val context: Context,
    private val onOpenDay: (DayRecord) -> Unit,
    private val renameText: MutableState<String>,
    private val renameDay: MutableState<DayRecord?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val day = items[index]
        // The count is fetched again on every recomposition; a day with three spreadsheets yields
        // 3.
        val sheetCount = store.spreadsheets(day.id).size

        GlassCard(Modifier.fillMaxWidth()) {
            // renameText and renameDay are the same MutableState objects the caller holds, so
            // changes made by the card are visible outside it.
            DaysHomeCard(
                store = store,
                day = day,
                context = context,
                sheetCount = sheetCount,
                onOpenDay = onOpenDay,
                renameText = renameText,
                renameDay = renameDay,
            )
        }
    }
}
