package fr.melsato.numers.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

// ---------------------------------------------------------------------------
// Random ID generation: an uppercase random UUID string.
// ---------------------------------------------------------------------------

fun newId(): String = java.util.UUID.randomUUID().toString().uppercase()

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
