package fr.melsato.numers.sync

/**
 * Identifiants d'un groupe Wi-Fi Direct.
 */
data class WifiDirectCredentials(
    val ssid: String,
    val passphrase: String,
    val ownerAddress: String?,
)
