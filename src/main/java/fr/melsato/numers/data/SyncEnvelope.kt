package fr.melsato.numers.data

import kotlinx.serialization.Serializable

/**
 * Enveloppe sérialisée échangée entre appareils lors de la synchronisation,
 * transportant éventuellement un [LibrarySnapshot].
 */
@Serializable
data class SyncEnvelope(
    val kind: SyncEnvelopeKind,
    /** Plateforme de l'émetteur, par exemple "android". */
    val platform: String,
    /** Renseigné pour [kind] = [SyncEnvelopeKind.library]. */
    val snapshot: LibrarySnapshot? = null,
    /** Nom de l'émetteur, renseigné pour [SyncEnvelopeKind.hello] et [SyncEnvelopeKind.library]. */
    val peerName: String? = null,
) {
    /**
     * Each factory fills only the fields its kind uses and leaves the others null. A direct
     * constructor call can mix them freely.
     */
    companion object {
        const val PLATFORM: String = "android"

        fun hello(peerName: String): SyncEnvelope =
            SyncEnvelope(kind = SyncEnvelopeKind.hello, platform = PLATFORM, peerName = peerName)

        /**
         * Carries neither snapshot nor peerName, so a request tells the receiver no sender name.
         */
        fun requestLibrary(): SyncEnvelope =
            SyncEnvelope(kind = SyncEnvelopeKind.requestLibrary, platform = PLATFORM)

        fun library(snapshot: LibrarySnapshot, peerName: String): SyncEnvelope =
            SyncEnvelope(
                kind = SyncEnvelopeKind.library,
                platform = PLATFORM,
                snapshot = snapshot,
                peerName = peerName,
            )
    }
}
