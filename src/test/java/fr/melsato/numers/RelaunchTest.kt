/*
 * Checks that MainActivity picks up what an earlier run left behind. Each test starts the activity
 * itself through ActivityScenario, so every launch can carry its own intent. In the first test,
 * one launch writes through the activity's store and is closed. A second launch then has to
 * rebuild the screens from what that store kept. In the second test, a package is exported, opened
 * through a VIEW intent and imported, and then a damaged file is opened and must be refused
 * without changing the library.
 */
package fr.melsato.numers

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.data.NumersTransferPackage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A new start of the app on the files that an earlier one left, or with a .numers file. */
@RunWith(RobolectricTestRunner::class)
class RelaunchTest {
    /**
     * An empty rule starts no activity, so launch() can start each one with its own intent while
     * the rule still finds the Compose nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun launch(file: File? = null): ActivityScenario<MainActivity> {
        // With no file the intent is a plain MAIN launch. With a file it is a VIEW intent with a
        // file URI, which is the path the import takes.
        val intent = if (file == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
        return ActivityScenario.launch(intent.setClass(context, MainActivity::class.java))
    }

    @Test
    fun newStartReloadsTheLibraryAndReopensTheLastSheet() {
        // use closes the scenario, so the first run is over before the second launch and nothing
        // reaches it except what the store kept.
        launch().use { scenario ->
            scenario.onActivity {
                val day = it.store.addDay("Mariage")
                val sheet = it.store.addSpreadsheet(day.id, "Groupe")
                it.store.updateRow(sheet.id, sheet.rows[0].id, photoNumber = "12", assignedNumber = "3")
                // This records the open day and sheet. Without this step the second launch would
                // have no sheet to reopen.
                it.store.updateUIState(day.id, sheet.id)
            }
        }
        launch().use { scenario ->
            rule.onNodeWithContentDescription("Renommer le tableur").assertExists()
            rule.onNodeWithText("12").assertExists()
            rule.onNodeWithContentDescription("Retour").performClick()
            rule.onNodeWithText("Mes tableurs").assertExists()
            // System back leaves the sheet list for the day list, where "Mariage" must still be
            // shown.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Mariage").assertExists()
        }
    }

    @Test
    fun openedNumersFileIsImportedAndABadOneRefused() {
        val source = LibraryStore(context)
        val day = source.addDay("Mariage")
        val sheets = listOf(source.addSpreadsheet(day.id, "A"), source.addSpreadsheet(day.id, "B"))
        // The day and its two sheets are held in local values before deleteDay, so the package
        // still carries them.
        source.deleteDay(day.id)
        val file = File(context.cacheDir, "mariage.numers")
        file.writeBytes(source.exportPackage(NumersTransferPackage.Kind.day, day, sheets))
        launch(file).use { scenario ->
            rule.onNodeWithText("Jour « Mariage » importé · 2 tableurs").assertExists()
            // OK dismisses the import message before navigation goes on.
            rule.onNodeWithText("OK").performClick()
            rule.onNodeWithContentDescription("Retour").performClick()
            rule.onNodeWithText("B").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Mariage").assertExists()
        }
        // The same path now holds bytes that are not a package.
        file.writeText("pas un paquet")
        launch(file).use { scenario ->
            rule.onNodeWithText("Impossible d’importer ce fichier NUMERS.").assertExists()
            // Still 2 sheets: the refused file added nothing and removed nothing from what the
            // earlier import brought in.
            scenario.onActivity { assertEquals(2, it.store.snapshot.value.spreadsheets.size) }
        }
    }
}
