/*
 * Holds a whole library as plain lists, answering each lookup by scanning them; spreadsheets reach
 * their day only through dayID.
 */
package fr.melsato.numers.data

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Immutable snapshot of a complete library tree.
 *
 * `version` defaults to [CURRENT_VERSION] = 1.
 */
@Serializable
data class LibrarySnapshot(
    val version: Int = CURRENT_VERSION,
    @Serializable(with = InstantSerializer::class) val updatedAt: Instant = Instant.now(),
    val days: List<DayRecord> = emptyList(),
    val spreadsheets: List<SpreadsheetRecord> = emptyList(),
) {
    val isEmpty: Boolean get() = days.isEmpty() && spreadsheets.isEmpty()

    /**
     * Returns the first match if ids repeat, null if none.
     */
    fun day(id: String): DayRecord? = days.firstOrNull { it.id == id }

    /** The spreadsheets of each day, by day id. */
    val entriesByDay: Map<String, List<SpreadsheetRecord>> get() = spreadsheets.groupBy { it.dayID }

    fun spreadsheet(id: String): SpreadsheetRecord? = spreadsheets.firstOrNull { it.id == id }

    /**
     * Newest first; an unknown day id yields an empty list.
     */
    fun spreadsheets(inDay: String): List<SpreadsheetRecord> =
        spreadsheets.filter { it.dayID == inDay }
            .sortedByDescending { it.createdAt }

    /**
     * Ascending sortIndex, ties newest first: two days at index 0 list the later-created one
     * first.
     */
    val sortedDays: List<DayRecord>
        get() = days.sortedWith(compareBy<DayRecord> { it.sortIndex }.thenByDescending { it.createdAt })

    companion object {
        const val CURRENT_VERSION = 1
        // Its updatedAt is fixed once, when the companion initialises.
        val empty = LibrarySnapshot()
    }
}
