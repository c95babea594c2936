/*
 * Tests the store's rules on rows, names, order, import and the synced mark. The field
 * initializers run again for each test, so each one starts from a new store holding day "Lundi"
 * with sheet "Groupe". rows() fetches that sheet from the store on every call, so each check sees
 * the rows after the latest change. Imports are checked through exported packages, and the last
 * test spoils the library file before building a new store.
 */
package fr.melsato.numers.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's rules that the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class LibraryStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = LibraryStore(context)
    private val day = store.addDay("Lundi")
    private val sheet = store.addSpreadsheet(day.id, "Groupe")
    private fun rows() = store.spreadsheet(sheet.id)!!.rows

    @Test
    fun aBlankRowAlwaysStaysAtTheEnd() {
        // Filling the only row adds a blank one after it, which gives 2 rows.
        store.updateRow(sheet.id, rows()[0].id, photoNumber = "1")
        assertEquals(2, rows().size)
        store.updateRow(sheet.id, rows()[0].id, assignedNumber = "9")
        // Filling the first row again adds no row: ("1","9") followed by the blank.
        assertEquals(listOf("1" to "9", "" to ""), rows().map { it.photoNumber to it.assignedNumber })
        store.deleteRow(sheet.id, rows()[1].id)
        store.deleteRow(sheet.id, rows()[0].id)
        // Deleting the blank row and then the filled one leaves a single blank row rather than
        // none.
        assertTrue(rows().single().isBlank)
    }

    @Test
    fun insertGoesBeforeOrAfterTheAnchor() {
        val anchor = rows()[0]
        val after = store.insertRow(sheet.id, anchor.id, before = false)!!
        // Inserting after the anchor and then before it gives the order [before, anchor, after].
        val before = store.insertRow(sheet.id, anchor.id, before = true)!!
        assertEquals(listOf(before.id, anchor.id, after.id), rows().map { it.id })
        // An unknown anchor id returns null and adds nothing, so the count stays at 3.
        assertNull(store.insertRow(sheet.id, "inconnu", before = true))
        assertEquals(3, rows().size)
    }

    @Test
    fun blankNamesFallBack() {
        // A title of spaces counts as blank, and so does a day name of one space.
        assertEquals("Nouveau tableur", store.addSpreadsheet(day.id, "  ").title)
        assertEquals(defaultDayName(), store.addDay(" ").name)
        val monday = Instant.parse("2025-03-03T12:00:00Z")
        // 3 March 2025 is a Monday, so the default name spells out the weekday, day, month and
        // year in French.
        assertEquals("Lundi 3 mars 2025", defaultDayName(monday))
    }

    @Test
    fun daysKeepTheirOrderAndSheetsAreNewestFirst() {
        val tuesday = store.addDay("Mardi")
        val newer = store.addSpreadsheet(day.id, "B")
        assertEquals(listOf(day.id, tuesday.id), store.days.map { it.id })
        // Days stay in the order they were added, while sheets list the newest first: B comes
        // before Groupe.
        assertEquals(listOf(newer.id, sheet.id), store.spreadsheets(day.id).map { it.id })
        val old = Instant.parse("2020-01-01T00:00:00Z")
        val later = LibrarySnapshot(days = listOf(day.copy(sortIndex = 1, createdAt = old), tuesday.copy(sortIndex = 1)))
        // Both days get sortIndex 1, so only their other fields can tell them apart. The day dated
        // 2020 ends up after Mardi.
        assertEquals(listOf(tuesday.id, day.id), later.sortedDays.map { it.id })
    }

    @Test
    fun importKeepsTheLocalDayAndTheLatestSheet() {
        // The local edit leaves the stored Groupe newer than the stale copy dated EPOCH.
        store.updateRow(sheet.id, rows()[0].id, photoNumber = "local")
        val stale = store.spreadsheet(sheet.id)!!.copy(title = "Ancien", updatedAt = Instant.EPOCH)
        val other = SpreadsheetRecord(dayID = "ailleurs", title = "Nouveau")
        var changes = 0
        store.onChange = { changes++ }
        // The package names its day "Autre" and carries the stale Groupe plus a sheet from another
        // day.
        val bytes = store.exportPackage(NumersTransferPackage.Kind.day, day.copy(name = "Autre"), listOf(stale, other))
        assertEquals("Jour « Autre » importé · 2 tableurs", store.importNumersBytes(bytes))
        // The import adds no day and renames none: the local day keeps its name.
        assertEquals(listOf("Lundi"), store.days.map { it.name })
        // The older copy in the package loses, so the local title stays.
        assertEquals("Groupe", store.spreadsheet(sheet.id)!!.title)
        // The new sheet is moved under the local day.
        assertEquals(day.id, store.spreadsheet(other.id)!!.dayID)
        // Importing never calls onChange.
        assertEquals(0, changes)
        // Dated 60 s ahead, this copy is newer than the stored one, so it replaces it.
        val fresher = other.copy(title = "Portraits", updatedAt = Instant.now().plusSeconds(60))
        val single = store.exportPackage(NumersTransferPackage.Kind.spreadsheet, day, listOf(fresher))
        assertEquals("Tableur « Portraits » importé", store.importNumersBytes(single))
        assertEquals("Portraits", store.spreadsheet(other.id)!!.title)
        // A JSON object that is not a package gives the refusal message.
        assertEquals("Impossible d’importer ce fichier NUMERS.", store.importNumersBytes("{}".toByteArray()))
    }

    @Test
    fun editingASheetClearsItsSyncedMark() {
        val other = store.addSpreadsheet(day.id, "B")
        store.markAllSyncedWithMac()
        store.renameSpreadsheet(sheet.id, "A")
        // Renaming clears the sheet's mark, but opening or closing the other sheet keeps its mark.
        store.setSpreadsheetOpen(other.id, true)
        assertEquals(false, store.isSyncedWithMac(sheet.id))
        assertEquals(true, store.isSyncedWithMac(other.id))
    }

    @Test
    fun anUnreadableLibraryFileGivesAnEmptyLibrary() {
        File(context.filesDir, "NUMERS/library.json").writeText("{ pas du json")
        // A new store that reads the spoiled file ends up with an empty library.
        assertTrue(LibraryStore(context).snapshot.value.isEmpty)
    }
}
