/*
 * Models the sync state as a closed set of cases, each turned by title into a display label, with
 * peer names shown through SyncService.friendlyName.
 */
package fr.melsato.numers.sync

/** État de la synchronisation. */
sealed class SyncStatus {
    data object Idle : SyncStatus()
    data object Searching : SyncStatus()
    data class Connecting(val name: String) : SyncStatus()
    data class Synced(val name: String) : SyncStatus()
    data class Failed(val message: String) : SyncStatus()

    /**
     * Failed shows its message unchanged.
     */
    val title get() = when (this) {
        is Idle -> "Inactif"
        is Searching -> "Recherche…"
        is Connecting -> "Lien avec ${SyncService.friendlyName(name)}…"
        is Synced -> "Synchronisé · ${SyncService.friendlyName(name)}"
        is Failed -> message
    }

    /**
     * Only Synced counts as connected; Connecting does not.
     */
    val isConnected get() = this is Synced
}
