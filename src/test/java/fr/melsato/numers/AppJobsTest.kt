/*
 * Runs the whole app under Robolectric, with a Compose rule around MainActivity, and checks each
 * user job against both the screen and the LibraryStore. Tests seed the store directly, then find
 * nodes by text or content description and click, type or press keyboard actions as a user would.
 * Text lookups use the unmerged tree, so text inside clickable rows and cards can be found on its
 * own. Persistence is checked by recreating the activity or by building a second LibraryStore, and
 * the theme by sampling drawn pixels.
 */
package fr.melsato.numers

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import fr.melsato.numers.data.AppearancePreference
import fr.melsato.numers.data.LibraryStore
import fr.melsato.numers.data.NumersTransferPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app's jobs, run from MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppJobsTest {
    /**
     * Launches MainActivity before each test. Native graphics mode on the class gives the pixels
     * that brightness() reads.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored value, so after recreate() it returns the new activity's
     * store.
     */
    private val store get() = rule.activity.store

    private fun text(text: String) = rule.onNodeWithText(text, useUnmergedTree = true)
    private fun count(text: String) = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size
    /**
     * Text fields in tree order. In the editor each row has two, so row n's photo field is
     * field(2n) and its assigned field is field(2n+1).
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test
    fun startShowsHome() {
        text("NUMERS").assertExists()
        text("On commence ?").assertExists()
        text("Commencer").assertExists()
        text("Recherche…").assertExists()
    }

    @Test
    fun createDayOpensItAndAnEmptyNameCreatesNothing() {
        text("Commencer").performClick()
        // Confirming with an empty name adds no day.
        text("Create").performClick()
        assertTrue(store.days.isEmpty())
        rule.onNodeWithContentDescription("Nouveau jour").performClick()
        text("New day").assertExists()
        // Surrounding spaces are trimmed, so "  Mariage " is saved as "Mariage".
        field(0).performTextInput("  Mariage ")
        text("Create").performClick()
        assertEquals(listOf("Mariage"), store.days.map { it.name })
        text("Aucun tableur pour ce jour").assertExists()
        // Creating a day also selects it.
        assertEquals(store.days[0].id, store.uiState.value.selectedDayID)
    }

    @Test
    fun daysListShowsEachDayWithItsCountAndOpensIt() {
        val first = store.addDay("Lundi")
        store.addDay("Mardi")
        store.addSpreadsheet(first.id, "A")
        store.addSpreadsheet(first.id, "B")
        text("2 correspondances").assertExists()
        // Mardi has no sheets, and 0 takes the plural form.
        text("0 correspondances").assertExists()
        text("Lundi").performClick()
        text("B").assertExists()
        assertEquals(first.id, store.uiState.value.selectedDayID)
    }

    @Test
    fun renameDayIsPrefilledAndSavedTrimmed() {
        store.addDay("Lundi")
        text("Renommer").performClick()
        text("Renommer le jour").assertExists()
        field(0).assertTextEquals("Lundi")
        // Saved trimmed, as on creation.
        field(0).performTextReplacement(" Mardi ")
        text("Enregistrer").performClick()
        assertEquals("Mardi", store.days[0].name)
        text("Mardi").assertExists()
    }

    @Test
    fun eraseAllRemovesEverySheetButKeepsTheDays() {
        val day = store.addDay("Lundi")
        store.addSpreadsheet(day.id, "A")
        store.addSpreadsheet(store.addDay("Mardi").id, "B")
        rule.onNodeWithContentDescription("Effacer tout et recommencer").performClick()
        text("Effacer tout et recommencer").performClick()
        text("Erase").performClick()
        // Every spreadsheet is gone, while both days remain.
        assertTrue(store.snapshot.value.spreadsheets.isEmpty())
        assertEquals(2, store.days.size)
    }

    @Test
    fun spreadsheetListCreatesRenamesDeletesAndShowsSyncState() {
        val day = store.addDay("Lundi")
        text("Lundi").performClick()
        text("Créer un tableur").performClick()
        // Confirming with nothing typed still creates a sheet, with the default title checked on
        // the next line.
        text("Nouveau").performClick()
        assertEquals("Nouveau tableur", store.spreadsheets(day.id).single().title)
        rule.onNodeWithContentDescription("Nouveau tableur").performClick()
        field(0).performTextInput("Groupe")
        text("Nouveau").performClick()
        // The newer sheet comes first.
        assertEquals(listOf("Groupe", "Nouveau tableur"), store.spreadsheets(day.id).map { it.title })
        // New sheets count as changed until markAllSyncedWithMac runs.
        assertEquals(2, count("Modifié depuis le dernier envoi au Mac"))
        store.markAllSyncedWithMac()
        text("Groupe").assertExists()
        assertEquals(2, count("Importé sur le Mac"))

        // Index 0 is the first card, Groupe, since the newest sheet is listed first.
        rule.onAllNodes(hasContentDescription("Renommer"))[0].performClick()
        field(0).performTextReplacement("Portraits")
        rule.onAllNodes(hasText("Renommer"))[1].performClick()
        assertEquals("Portraits", store.spreadsheets(day.id)[0].title)
        // Only the renamed sheet goes back to the changed label.
        text("Modifié depuis le dernier envoi au Mac").assertExists()
        // Deletes the first card, which is now Portraits.
        rule.onAllNodes(hasText("Supprimer"))[0].performClick()
        assertEquals(listOf("Nouveau tableur"), store.spreadsheets(day.id).map { it.title })

        text("Nouveau tableur").performClick()
        rule.onNodeWithContentDescription("Retour").performClick()
        text("Mes tableurs").assertExists()
        // System back leaves the list for home and clears the selected day.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        text("On commence ?").assertExists()
        assertNull(store.uiState.value.selectedDayID)
    }

    @Test
    fun editorSavesRowsMovesFocusInsertsDeletesAndRenames() {
        val day = store.addDay("Lundi")
        val sheet = store.addSpreadsheet(day.id, "Groupe")
        text("Lundi").performClick()
        text("Groupe").performClick()
        field(0).performTextInput("101")
        // The sheet is marked open as soon as the editor shows it.
        assertTrue(store.spreadsheet(sheet.id)!!.isOpenOnIPhone)
        // Next on the photo field moves focus to the same row's assigned field.
        field(0).performImeAction()
        field(1).assertIsFocused()
        field(1).performTextInput("7")
        // Done on row 0's last field moves focus to row 1's photo field.
        field(1).performImeAction()
        field(2).assertIsFocused()
        field(2).performTextInput("102")
        val rows = { store.spreadsheet(sheet.id)!!.rows.map { it.photoNumber to it.assignedNumber } }
        // Each row that receives text is followed by a new blank one, so three rows exist.
        assertEquals(listOf("101" to "7", "102" to "", "" to ""), rows())

        // Opens the menu of the trailing blank row, at index 2.
        rule.onAllNodes(hasContentDescription("Actions de la ligne"))[2].performClick()
        text("Insérer au-dessus").assertExists()
        // That row offers no delete.
        assertEquals(0, count("Supprimer la ligne"))
        text("Insérer au-dessus").performClick()
        // The inserted row sits at index 2, so its photo field is field(4).
        field(4).assertIsFocused()
        field(4).performTextInput("150")
        rule.onAllNodes(hasContentDescription("Actions de la ligne"))[0].performClick()
        // Inserts a row after row 0; its photo field is field(2).
        text("Insérer en dessous").performClick()
        field(2).assertIsFocused()
        rule.onAllNodes(hasContentDescription("Actions de la ligne"))[0].performClick()
        // Deletes row 0, the 101/7 row. This leaves the inserted blank row, 102, 150 and the
        // trailing blank.
        text("Supprimer la ligne").performClick()
        assertEquals(listOf("" to "", "102" to "", "150" to "", "" to ""), rows())

        rule.onNodeWithContentDescription("Renommer le tableur").performClick()
        // The rename dialog's field is the last text field in the tree.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Portraits")
        text("Renommer").performClick()
        assertEquals("Portraits", store.spreadsheet(sheet.id)!!.title)
        rule.onNodeWithContentDescription("Retour").performClick()
        // Lets the editor leave composition, so its dispose clears the open mark.
        rule.waitForIdle()
        assertFalse(store.spreadsheet(sheet.id)!!.isOpenOnIPhone)
    }

    @Test
    fun libraryAndSelectionSurviveRecreation() {
        val day = store.addDay("Lundi")
        val sheet = store.addSpreadsheet(day.id, "Groupe")
        store.updateRow(sheet.id, sheet.rows[0].id, photoNumber = "12", assignedNumber = "3")
        text("Lundi").performClick()
        // Recreation passes through onStop, where the activity flushes the store, and the selected
        // day comes back.
        rule.activityRule.scenario.recreate()
        text("Groupe").assertExists()
        // A second store on the same context must load what the first one wrote.
        val reloaded = LibraryStore(rule.activity)
        assertEquals(store.snapshot.value.spreadsheets, reloaded.snapshot.value.spreadsheets)
        assertEquals(listOf("Lundi"), reloaded.days.map { it.name })
        assertEquals(day.id, reloaded.uiState.value.selectedDayID)
    }

    @Test
    fun exportedPackageImportsBack() {
        val day = store.addDay("Lundi")
        val sheet = store.addSpreadsheet(day.id, "Groupe")
        store.updateRow(sheet.id, sheet.rows[0].id, photoNumber = "12")
        val bytes = store.exportPackage(NumersTransferPackage.Kind.day, day, store.spreadsheets(day.id))
        store.deleteDay(day.id)
        // Import returns a summary message and restores the sheet along with its row contents.
        assertEquals("Jour « Lundi » importé · 1 tableur", store.importNumersBytes(bytes))
        assertEquals("12", store.spreadsheet(sheet.id)!!.rows[0].photoNumber)
        // The import result also shows in a dialog, which is dismissed with OK.
        text("Import").assertExists()
        text("OK").performClick()
        text("Lundi").assertExists()
    }

    @Test
    fun appearanceIsStoredAndThemeAndBackdropFollowIt() {
        // The default appearance gives a light backdrop, and Dark gives a dark one. A new store
        // then reads Dark back.
        assertTrue(brightness() > 0.6f)
        store.setAppearance(AppearancePreference.Dark)
        assertTrue(brightness() < 0.45f)
        assertEquals(AppearancePreference.Dark, LibraryStore(rule.activity).appearance.value)
    }

    @Test
    fun deleteDayRemovesItsSheets() {
        val day = store.addDay("Lundi")
        val kept = store.addSpreadsheet(store.addDay("Mardi").id, "B")
        store.addSpreadsheet(day.id, "A")
        store.deleteDay(day.id)
        // Only the other day's sheet remains.
        assertEquals(listOf(kept), store.snapshot.value.spreadsheets)
        text("Lundi").assertDoesNotExist()
    }

    /** Brightness of the screen's middle, where only the backdrop shows. */
    private fun brightness(): Float {
        // Lets pending recompositions draw before the copy.
        rule.waitForIdle()
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // Copies the window into the bitmap. Idling the main looper next lets the copy finish
        // before a pixel is read.
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val hsv = FloatArray(3)
        // Samples x = 4 at half height and returns the HSV value, which runs from 0 for black to 1
        // for full brightness.
        Color.colorToHSV(bitmap.getPixel(4, bitmap.height / 2), hsv)
        return hsv[2]
    }
}
