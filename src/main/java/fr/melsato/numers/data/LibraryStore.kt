/*
 * Keeps the NUMERS library of days, spreadsheets and rows in memory as StateFlows and saves them
 * as JSON files in the app's private storage, with the appearance choice kept in
 * SharedPreferences. Every library edit goes through mutate, which applies an immutable
 * copy-transform to the snapshot, stamps it, writes library.json and then fires onChange. A
 * separate UI-state file records the selection and the IDs of sheets counted as synced with the
 * Mac; editing a sheet removes its ID from that set. Imported .numers packages are merged through
 * the same mutate path with onChange suppressed, and exports serialize a package back to bytes.
 */
package fr.melsato.numers.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Construction creates the folder and reads both files synchronously; property order matters,
 * since the flows below load from files declared above them and would see uninitialized fields if
 * moved earlier.
 */
class LibraryStore(context: Context) {

    /**
     * A getter, so NumersJson.pretty is read on every use rather than captured once.
     */
    private val json get() = NumersJson.pretty

    private val folder: File = File(context.filesDir, "NUMERS").apply { mkdirs() }
    private val libraryFile = File(folder, "library.json")
    private val uiStateFile = File(folder, "ui-state.json")
    private val prefs: SharedPreferences = context.getSharedPreferences("numers", Context.MODE_PRIVATE)

    /** Fired whenever the library changes. Suppressed while merging imported data. */
    var onChange: (() -> Unit)? = null
    /**
     * True only while mergeImported runs; persist checks it so no onChange fires for imported
     * data.
     */
    private var isApplyingRemote = false

    /**
     * A missing or undecodable library.json both fall back to the empty snapshot.
     */
    private val _snapshot = MutableStateFlow(loadLibrary() ?: LibrarySnapshot.empty)
    /** The current library. UI collects this. */
    val snapshot: StateFlow<LibrarySnapshot> = _snapshot.asStateFlow()

    private val _uiState = MutableStateFlow(loadUIState() ?: PersistedUIState())
    val uiState: StateFlow<PersistedUIState> = _uiState.asStateFlow()

    /**
     * An unset key passes null to fromRaw.
     */
    private val _appearance = MutableStateFlow(
        AppearancePreference.fromRaw(prefs.getString(APPEARANCE_KEY, null)),
    )
    val appearance: StateFlow<AppearancePreference> = _appearance.asStateFlow()

    private val _importBanner = MutableStateFlow<String?>(null)
    val importBanner: StateFlow<String?> = _importBanner.asStateFlow()

    /**
     * Computed from the current value on each access; callers that need updates should collect
     * snapshot instead.
     */
    val days: List<DayRecord> get() = _snapshot.value.sortedDays

    fun spreadsheets(inDay: String): List<SpreadsheetRecord> = _snapshot.value.spreadsheets(inDay)

    fun spreadsheet(id: String): SpreadsheetRecord? = _snapshot.value.spreadsheet(id)

    fun day(id: String): DayRecord? = _snapshot.value.day(id)

    // ─── Days ──────────────────────────────────────────────────────────────
    fun addDay(named: String? = null): DayRecord {
        val snap = _snapshot.value
        // Trimmed input is used only if something remains; null, "" or "   " fall back to
        // defaultDayName().
        val name = named?.trim()?.takeIf { it.isNotEmpty() } ?: defaultDayName()
        val record = DayRecord(
            name = name,
            sortIndex = (snap.days.maxOfOrNull { it.sortIndex } ?: -1) + 1,
        )
        // No dirtying ID, so the synced set is left alone.
        mutate { it.copy(days = it.days + record) }
        return record
    }

    fun renameDay(id: String, to: String) = mutate {
        it.copy(days = it.days.map { d -> if (d.id == id) d.copy(name = to.trim()) else d })
    }

    fun deleteDay(id: String) = mutate {
        it.copy(
            days = it.days.filter { d -> d.id != id },
            spreadsheets = it.spreadsheets.filterNot { s -> s.dayID == id },
        )
    }

    // ─── Spreadsheets ──────────────────────────────────────────────────────
    fun addSpreadsheet(inDay: String, titled: String): SpreadsheetRecord {
        // A blank or whitespace-only title becomes "Nouveau tableur".
        val title = titled.trim().ifEmpty { "Nouveau tableur" }
        val record = SpreadsheetRecord(
            dayID = inDay,
            title = title,
            rows = listOf(RowRecord()),
        )
        mutate(dirtying = record.id) { it.copy(spreadsheets = it.spreadsheets + record) }
        return record
    }

    fun renameSpreadsheet(id: String, to: String) = mutate(dirtying = id) {
        it.copy(
            spreadsheets = it.spreadsheets.map { s ->
                if (s.id == id) s.copy(title = to.trim(), updatedAt = Instant.now()) else s
            },
        )
    }

    /**
     * Bumps updatedAt but passes no dirtying ID, so opening or closing a sheet keeps its synced
     * status.
     */
    fun setSpreadsheetOpen(id: String, isOpen: Boolean) = mutate {
        it.copy(
            spreadsheets = it.spreadsheets.map { s ->
                if (s.id == id) s.copy(updatedAt = Instant.now(), isOpenOnIPhone = isOpen) else s
            },
        )
    }

    /**
     * The synced set is pruned and saved before the sheet itself is removed.
     */
    fun deleteSpreadsheet(id: String) {
        // Drop it from the synced set as well.
        _uiState.update { state ->
            state.copy(syncedSpreadsheetIDs = state.syncedSpreadsheetIDs.filterNot { it == id })
        }
        persistUIState()
        mutate { it.copy(spreadsheets = it.spreadsheets.filterNot { s -> s.id == id }) }
    }

    fun deleteAllSpreadsheets() {
        // Wipe all sheets and clear the synced-ID set.
        _uiState.update { it.copy(syncedSpreadsheetIDs = emptyList()) }
        persistUIState()
        mutate { it.copy(spreadsheets = emptyList()) }
    }

    // ─── Rows ──────────────────────────────────────────────────────────────
    fun insertRow(spreadsheetID: String, relativeTo: String, before: Boolean): RowRecord? {
        // Assigned inside the transform; it stays null when the sheet or the reference row is not
        // found, and nothing is inserted then.
        var inserted: RowRecord? = null
        mutate(dirtying = spreadsheetID) { snap ->
            snap.copy(
                spreadsheets = snap.spreadsheets.map { sheet ->
                    if (sheet.id != spreadsheetID) return@map sheet
                    val index = sheet.rows.indexOfFirst { it.id == relativeTo }
                    if (index < 0) return@map sheet
                    val record = RowRecord()
                    inserted = record
                    // index is below size, so index + 1 is at most size: with 3 rows and the
                    // reference at index 2, inserting after puts the new row at 3, the end.
                    val insertAt = if (before) index else minOf(index + 1, sheet.rows.size)
                    val rows = sheet.rows.toMutableList().also { it.add(insertAt, record) }
                    sheet.copy(rows = rows, updatedAt = Instant.now())
                },
            )
        }
        return inserted
    }

    fun updateRow(
        spreadsheetID: String,
        rowID: String,
        photoNumber: String? = null,
        assignedNumber: String? = null,
    ) = mutate(dirtying = spreadsheetID) { snap ->
        snap.copy(
            spreadsheets = snap.spreadsheets.map { sheet ->
                if (sheet.id != spreadsheetID) return@map sheet
                // A null argument keeps the row's current value, so this method can set fields but
                // never clear them to null.
                var rows = sheet.rows.map { row ->
                    if (row.id != rowID) row else row.copy(
                        photoNumber = photoNumber ?: row.photoNumber,
                        assignedNumber = assignedNumber ?: row.assignedNumber,
                    )
                }
                // Keeps a blank row at the end for typing: if the edited sheet's last row is no
                // longer blank, a new RowRecord is appended, so editing the last of 2 rows yields
                // 3.
                val last = rows.lastOrNull()
                if (last != null && !last.isBlank) rows = rows + RowRecord()
                sheet.copy(rows = rows, updatedAt = Instant.now())
            },
        )
    }

    fun deleteRow(spreadsheetID: String, rowID: String) = mutate(dirtying = spreadsheetID) { snap ->
        snap.copy(
            spreadsheets = snap.spreadsheets.map { sheet ->
                if (sheet.id != spreadsheetID) return@map sheet
                // Deleting the only row leaves one fresh row, so a sheet always has at least one.
                val rows = sheet.rows.filterNot { it.id == rowID }
                sheet.copy(
                    rows = rows.ifEmpty { listOf(RowRecord()) },
                    updatedAt = Instant.now(),
                )
            },
        )
    }

    // ─── UI state ──────────────────────────────────────────────────────────
    fun updateUIState(selectedDayID: String?, selectedSpreadsheetID: String?) {
        val current = _uiState.value
        val updated = current.copy(
            selectedDayID = selectedDayID,
            selectedSpreadsheetID = selectedSpreadsheetID,
        )
        // Skips the file write when the selection is unchanged.
        if (updated == current) return
        _uiState.value = updated
        persistUIState()
    }

    /** Whether a spreadsheet was synced to the Mac since last changed. */
    fun isSyncedWithMac(spreadsheetID: String): Boolean =
        spreadsheetID in _uiState.value.syncedSpreadsheetIDs

    /** Mark all current spreadsheets as synced with the Mac. */
    fun markAllSyncedWithMac() {
        // Replaces the set with the IDs present at this moment; sheets added later start unsynced.
        val allIDs = _snapshot.value.spreadsheets.map { it.id }
        _uiState.update { it.copy(syncedSpreadsheetIDs = allIDs) }
        persistUIState()
    }

    // ─── Appearance ───────────────────────────────────────────────────────
    fun setAppearance(preference: AppearancePreference) {
        _appearance.value = preference
        // apply() writes the preference asynchronously; the flow updates at once.
        prefs.edit().putString(APPEARANCE_KEY, preference.raw).apply()
    }

    // ─── Persistence ──────────────────────────────────────────────────────
    fun flush() {
        // Saves both files without firing onChange, for use when state must reach disk without
        // signalling an edit.
        persist(notifyChange = false)
        persistUIState()
    }

    // ─── Import / export ──────────────────────────────────────────────────
    /** Decode and merge a .numers payload. Returns a status message. */
    fun importNumersBytes(bytes: ByteArray): String = try {
        // Any failure in UTF-8 decoding, JSON parsing or merging lands in the catch below, which
        // sets a generic message; the banner is set on both paths.
        val pkg = json.decodeFromString<NumersTransferPackage>(bytes.decodeToString())
        mergeImported(pkg)
        val message = when (pkg.kind) {
            NumersTransferPackage.Kind.day ->
                if (pkg.spreadsheets.isEmpty()) {
                    "Jour « ${pkg.day.name} » importé"
                } else {
                    // Pluralized by hand: 1 gives "1 tableur", 3 gives "3 tableurs".
                    val count = pkg.spreadsheets.size
                    "Jour « ${pkg.day.name} » importé · $count tableur" +
                        if (count > 1) "s" else ""
                }
            NumersTransferPackage.Kind.spreadsheet -> {
                // Falls back to the day's name when the package carries no sheet.
                val title = pkg.spreadsheets.firstOrNull()?.title ?: pkg.day.name
                "Tableur « $title » importé"
            }
        }
        _importBanner.value = message
        message
    } catch (e: Exception) {
        val message = "Impossible d’importer ce fichier NUMERS."
        _importBanner.value = message
        message
    }

    fun clearImportBanner() { _importBanner.value = null }

    /** Build a .numers payload for export. */
    fun exportPackage(
        kind: NumersTransferPackage.Kind,
        day: DayRecord,
        spreadsheets: List<SpreadsheetRecord>,
    ): ByteArray {
        val pkg = NumersTransferPackage(kind = kind, day = day, spreadsheets = spreadsheets)
        // toByteArray encodes as UTF-8, matching decodeToString on import.
        return json.encodeToString(pkg).toByteArray()
    }

    /**
     * The flag stays set across the merge, the synced-set update and the selection change, so none
     * of them triggers onChange.
     */
    private fun mergeImported(pkg: NumersTransferPackage) {
        isApplyingRemote = true
        val replaced = mutableSetOf<String>()
        mutate(notifyChange = false) { snap ->
            val days = snap.days.toMutableList()
            // A day whose ID already exists is kept as the local copy; a new one is appended after
            // the current highest sortIndex.
            if (days.none { it.id == pkg.day.id }) {
                days.add(pkg.day.copy(sortIndex = (days.maxOfOrNull { it.sortIndex } ?: -1) + 1))
            }
            val sheets = snap.spreadsheets.toMutableList()
            for (importedSheet in pkg.spreadsheets) {
                // Each imported sheet is attached to the package's day, whatever dayID it carried.
                val target = importedSheet.copy(
                    dayID = pkg.day.id,
                )
                val idx = sheets.indexOfFirst { it.id == target.id }
                // Same-ID sheets are settled by mergedSheet and recorded as replaced only when the
                // result differs from the local copy; unknown IDs are appended.
                if (idx >= 0) sheets[idx] = mergedSheet(sheets[idx], target)
                    .also { if (it != sheets[idx]) replaced += it.id } else sheets.add(target)
            }
            snap.copy(days = days, spreadsheets = sheets)
        }
        // A sheet replaced by the imported copy is no longer the one the Mac has.
        _uiState.update { it.copy(syncedSpreadsheetIDs = it.syncedSpreadsheetIDs.filterNot(replaced::contains)) }
        persistUIState()
        val firstSheet = pkg.spreadsheets.firstOrNull()
        // Selects the imported day and its first sheet, or no sheet when the package has none.
        updateUIState(pkg.day.id, firstSheet?.id)
        isApplyingRemote = false
    }

    /**
     * Atomically mutate the library and autosave.
     * Thread-safe: all updates go through StateFlow.update.
     */
    private fun mutate(
        notifyChange: Boolean = true,
        dirtying: String? = null,
        transform: (LibrarySnapshot) -> LibrarySnapshot,
    ) {
        // An edited sheet is no longer in sync with the Mac.
        if (dirtying != null) {
            // Runs before the snapshot update, so a sheet is already unsynced when the edit lands.
            _uiState.update { state ->
                state.copy(syncedSpreadsheetIDs = state.syncedSpreadsheetIDs.filterNot { it == dirtying })
            }
            persistUIState()
        }
        // Every write stamps the whole snapshot with the current version and time, whatever the
        // transform returned.
        _snapshot.update { snap ->
            transform(snap).copy(version = LibrarySnapshot.CURRENT_VERSION, updatedAt = Instant.now())
        }
        // Writes whatever _snapshot holds now, which may already include a later concurrent
        // update.
        persist(notifyChange)
    }

    private fun persist(notifyChange: Boolean = true) {
        // Write failures are swallowed; onChange still fires afterwards.
        runCatching {
            libraryFile.writeText(json.encodeToString(_snapshot.value))
        }
        // Both conditions are needed: notifyChange lets flush and merges stay silent, and
        // isApplyingRemote covers writes made during an import.
        if (notifyChange && !isApplyingRemote) {
            onChange?.invoke()
        }
    }

    private fun persistUIState() {
        runCatching {
            uiStateFile.writeText(json.encodeToString(_uiState.value))
        }
    }

    /**
     * Only the decoding is wrapped in runCatching; a missing file returns null before any read.
     */
    private fun loadLibrary(): LibrarySnapshot? =
        if (!libraryFile.exists()) null
        else libraryFile.readText().let { text ->
            runCatching { json.decodeFromString<LibrarySnapshot>(text) }.getOrNull()
        }

    private fun loadUIState(): PersistedUIState? =
        if (!uiStateFile.exists()) null
        else uiStateFile.readText().let { text ->
            runCatching { json.decodeFromString<PersistedUIState>(text) }.getOrNull()
        }

    /** Keep whichever copy of a same-id sheet was edited most recently. */
    private fun mergedSheet(local: SpreadsheetRecord, incoming: SpreadsheetRecord): SpreadsheetRecord =
        if (local.updatedAt.isAfter(incoming.updatedAt)) local else incoming

    companion object {
        /**
         * Stored in the "numers" SharedPreferences file, not in the NUMERS folder.
         */
        private const val APPEARANCE_KEY = "numers.appearance"
    }
}
