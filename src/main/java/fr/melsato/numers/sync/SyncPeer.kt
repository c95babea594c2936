package fr.melsato.numers.sync

import java.net.InetAddress

/** Un appareil pair : nom, adresse et port. */
data class SyncPeer(
    val name: String,
    val host: InetAddress,
    val port: Int,
)
