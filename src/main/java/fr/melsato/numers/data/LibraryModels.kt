package fr.melsato.numers.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Random ID generation: an uppercase random UUID string.
// ---------------------------------------------------------------------------

fun newId(): String = UUID.randomUUID().toString().uppercase()

/** Default display name for a freshly-created day, in French
 *  (`EEEE d MMMM yyyy` with the French locale, first letter capitalised). */
fun defaultDayName(now: Instant = Instant.now()): String {
    val formatter = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")
        .withLocale(Locale.FRANCE)
    // The day name depends on the device time zone, so the same instant can yield a different date
    // elsewhere.
    val zoned = now.atZone(ZoneId.systemDefault())
    // French day names are lowercase, so only the first letter is raised, giving for example
    // "Lundi 3 mars 2025".
    return formatter.format(zoned).replaceFirstChar { it.titlecase(Locale.FRANCE) }
}

/** A shooting day: it holds spreadsheets through their dayID. */
@Serializable
data class DayRecord(
    val id: String = newId(),
    val name: String,
    val sortIndex: Int = 0,
    @Serializable(with = InstantSerializer::class) val createdAt: Instant = Instant.now(),
)

/** A spreadsheet ("tableur") of a day: rows of photo number and assigned number. */
@Serializable
data class SpreadsheetRecord(
    val id: String = newId(),
    val dayID: String,
    val title: String,
    val rows: List<RowRecord> = listOf(RowRecord()),
    @Serializable(with = InstantSerializer::class) val createdAt: Instant = Instant.now(),
    @Serializable(with = InstantSerializer::class) val updatedAt: Instant = Instant.now(),
    val isOpenOnIPhone: Boolean = false,
)

/** Light or dark appearance; [raw] is the stored value. */
enum class AppearancePreference(val raw: String) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        /** An unknown or missing value follows the system. */
        fun fromRaw(raw: String?): AppearancePreference = entries.firstOrNull { it.raw == raw } ?: System
    }
}

/** The content of a .numers file: one day, with all its spreadsheets or just one. */
@Serializable
data class NumersTransferPackage(
    val kind: Kind,
    val day: DayRecord,
    val spreadsheets: List<SpreadsheetRecord> = emptyList(),
) {
    @Serializable
    enum class Kind { day, spreadsheet }
}
