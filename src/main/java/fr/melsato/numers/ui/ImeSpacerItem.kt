package fr.melsato.numers.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ImeSpacerItem(
    private val imeVisible: Boolean,
    private val focused: MutableState<Pair<String, Column>?>
) {
    @Suppress("UnusedParameter")
    @Composable
    fun invoke(scope: LazyItemScope) {
        // Leaves extra room at the end of the list while the keyboard is shown or a cell is focused.
        Spacer(Modifier.height((if (imeVisible || focused.value != null) 220 else 32).dp))
    }
}
