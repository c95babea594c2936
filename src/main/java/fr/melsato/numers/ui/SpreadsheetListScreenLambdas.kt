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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import fr.melsato.numers.R

// Composable lambdas of the spreadsheet list screen, created once and shared by every composition.
object `ComposableSingletons$SpreadsheetListScreenKt` {
    /**
     * The first argument is the group key that identifies this lambda across recompositions; each
     * entry uses its own, and changing one resets the state remembered inside it. The false flag
     * marks the body as not tracked for recomposition.
     */
    internal var lambda_1 = composableLambdaInstance(959417675, false) @Composable {
        Text("Mes tableurs")
    } as @Composable () -> Unit
    internal var lambda_2 = composableLambdaInstance(-1982801062, false) @Composable {
        Icon(imageVector = Icons.Outlined.Add, contentDescription = "Nouveau tableur")
    } as @Composable () -> Unit
    /**
     * Receiver-scoped entries keep the RowScope receiver in their type, because the slot that calls
     * them (button or row content) passes that scope. They are not wrapped in a second lambda
     * instance: the runtime can't call a receiver lambda whose body is itself a lambda instance.
     */
    internal var lambda_3 = (@Composable fun RowScope.() {
        Text("Nouveau")
    })
    /**
     * LazyItemScope bodies are only valid as item content of a lazy list; moving them elsewhere
     * loses the receiver.
     */
    internal var lambda_4 = (@Composable fun LazyItemScope.() {
        // Strings read through stringResource follow the device locale, while the literal labels
        // above and below stay French in every locale.
        Text(text = stringResource(R.string.spreadsheet_list_empty_title), textAlign = TextAlign.Center)
    })
    internal var lambda_5 = (@Composable fun LazyItemScope.() {
        Text(text = stringResource(R.string.spreadsheet_list_empty_body), textAlign = TextAlign.Center, fontSize = 16.sp)
    })
    internal var lambda_6 = (@Composable fun RowScope.() {
        Text(text = stringResource(R.string.spreadsheet_list_create_cta))
    })
    internal var lambda_7 = (@Composable fun RowScope.() {
        Text(text = stringResource(R.string.spreadsheet_list_imported_label))
    })
    internal var lambda_8 = composableLambdaInstance(445223299, false) @Composable {
        Text(text = stringResource(R.string.spreadsheet_list_updated_label))
    } as @Composable () -> Unit
    internal var lambda_9 = composableLambdaInstance(1868585886, false) @Composable {
        // A null description keeps screen readers silent here, so the adjacent text must carry the
        // meaning of the button.
        Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
    } as @Composable () -> Unit
    internal var lambda_10 = (@Composable fun RowScope.() {
        Text("Importer un .xlsx")
    })
    internal var lambda_11 = (@Composable fun RowScope.() {
        Icon(imageVector = Icons.Outlined.Edit, contentDescription = "Renommer")
    })
    internal var lambda_12 = composableLambdaInstance(-1108085402, false) @Composable {
        Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Dupliquer")
    } as @Composable () -> Unit
    internal var lambda_13 = composableLambdaInstance(1067321597, false) @Composable {
        Text(text = stringResource(R.string.tabs_rename_confirm))
    } as @Composable () -> Unit
    internal var lambda_14 = (@Composable fun RowScope.() {
        Text("Renommer")
    })
    internal var lambda_15 = (@Composable fun RowScope.() {
        Text(text = stringResource(R.string.tabs_rename_cancel))
    })
    /**
     * Icon and text are laid out side by side by the calling row, in this order.
     */
    internal var lambda_16 = (@Composable fun RowScope.() {
        Icon(imageVector = Icons.Outlined.Delete, contentDescription = null)
        Text("Supprimer")
    })
}
