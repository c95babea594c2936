/*
 * Draws one day as a tappable row with the day's name and a French count of its spreadsheets, plus
 * a button that starts a rename by writing into two state holders the caller owns. The count comes
 * from sheetCount as passed in, not from the store, so the caller decides what is counted.
 */
package fr.melsato.numers.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.melsato.numers.data.DayRecord
import fr.melsato.numers.data.LibraryStore

/** Content of a day's card: its name and count, a tap opens it, "Renommer" starts a rename. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun DaysHomeCard(
    store: LibraryStore,
    day: DayRecord,
    context: Context,
    sheetCount: Int,
    onOpenDay: (DayRecord) -> Unit,
    renameText: MutableState<String>,
    renameDay: MutableState<DayRecord?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onOpenDay(day) }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the two texts whatever width the button leaves.
        Column(Modifier.weight(1f)) {
            Text(day.name, style = MaterialTheme.typography.titleMedium)
            // Only exactly 1 is singular, so 0 and 2 both read as plural, for example "0
            // correspondances".
            Text(
                if (sheetCount == 1) "1 correspondance" else "$sheetCount correspondances",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Both holders are set in one tap. The text gets the current name so the rename starts
        // prefilled, and the non-null day marks which day is being renamed.
        TextButton(onClick = {
            renameText.value = day.name
            renameDay.value = day
        }) { Text("Renommer") }
    }
}

/**
 * Confirm label of the day rename. The test presses "Enregistrer" to save the new name.
 */
@Composable
internal fun DaysHomeScreenRenameConfirmLabel() {
    Text("Enregistrer")
}
