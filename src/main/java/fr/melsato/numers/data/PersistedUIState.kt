package fr.melsato.numers.data

import kotlinx.serialization.Serializable

/** UI persistence: selected spreadsheet + selected day. */
@Serializable
data class PersistedUIState(
    val selectedDayID: String? = null,
    val selectedSpreadsheetID: String? = null,
    val syncedSpreadsheetIDs: List<String> = emptyList(),
)
