/*
 * Supplies the fixed titles, icons and button labels that the spreadsheet list screen hands to its
 * Material 3 slots. Each lambda is stored in an object property, so every caller gets the same
 * instance instead of a new lambda on each recomposition. Some labels are fixed French text, while
 * others are read with stringResource, which only works during composition. Entries typed with
 * RowScope or LazyItemScope can only be called from a slot that provides that receiver.
 */
package fr.melsato.numers.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import fr.melsato.numers.R

// Composable lambdas of the spreadsheet list screen, created once and shared by every composition.
object SpreadsheetListScreenLambdas {
    /**
     * This fixed literal stays the same whatever the device locale, unlike the entries that use
     * stringResource.
     */
    internal val screenTitle: @Composable () -> Unit = {
        Text("Mes tableurs")
    }
    /**
     * Accessibility services announce this icon by its non-null contentDescription.
     */
    internal val newSpreadsheetIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Add, contentDescription = "Nouveau tableur")
    }
    /**
     * Receiver-scoped entries keep the RowScope receiver in their type, because the slot that calls
     * them (button or row content) passes that scope.
     */
    internal val createConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Nouveau")
    }
    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list item.
     */
    internal val emptyTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = stringResource(R.string.spreadsheet_list_empty_title), textAlign = TextAlign.Center)
    }
    internal val emptyBody: @Composable LazyItemScope.() -> Unit = {
        Text(text = stringResource(R.string.spreadsheet_list_empty_body), textAlign = TextAlign.Center, fontSize = 16.sp)
    }
    internal val createButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.spreadsheet_list_create_cta))
    }
    internal val importedLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.spreadsheet_list_imported_label))
    }
    /**
     * It has no receiver, so any plain composable slot can take it, unlike the RowScope labels
     * next to it.
     */
    internal val updatedLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.spreadsheet_list_updated_label))
    }
    /**
     * A null contentDescription makes accessibility services skip the icon.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    }
    internal val importXlsxLabel: @Composable RowScope.() -> Unit = {
        Text("Importer un .xlsx")
    }
    internal val renameIcon: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.Edit, contentDescription = "Renommer")
    }
    internal val duplicateIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Dupliquer")
    }
    internal val renameDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.tabs_rename_confirm))
    }
    internal val renameConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Renommer")
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.tabs_rename_cancel))
    }
    /**
     * Both children go into the caller's row in this order, so the icon comes before the text.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.Delete, contentDescription = null)
        Text("Supprimer")
    }
}
