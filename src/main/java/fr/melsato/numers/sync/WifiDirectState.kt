package fr.melsato.numers.sync

/** État du lien Wi-Fi Direct local (groupe créé par cet appareil). */
sealed class WifiDirectState {
    data object Idle : WifiDirectState()
    data object Starting : WifiDirectState()
    data class Ready(val credentials: WifiDirectCredentials) : WifiDirectState()
    data class Failed(val message: String) : WifiDirectState()

    /**
     * True while a group is being set up or is usable; Idle and Failed both count as inactive.
     */
    val isActive: Boolean get() = this is Starting || this is Ready
}
