package fr.melsato.numers.data

import kotlinx.serialization.Serializable

/**
 * Constant names are the serialized values, so renaming one changes what other devices receive.
 */
@Serializable
enum class SyncEnvelopeKind {
    /** Identification initiale de l'émetteur. */
    hello,

    /** Demande de la bibliothèque de l'autre appareil. */
    requestLibrary,

    /** Réponse contenant la bibliothèque de cet appareil. */
    library
}
