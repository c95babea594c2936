package fr.melsato.numers.data

import kotlinx.serialization.Serializable

/** A single numer row — photo number + assigned number. */
@Serializable
data class RowRecord(
    val id: String = newId(),
    val photoNumber: String = "",
    val assignedNumber: String = "",
) {
    /**
     * True when both numbers are empty or whitespace; the id is ignored.
     */
    val isBlank: Boolean
        get() = photoNumber.trim().isEmpty() && assignedNumber.trim().isEmpty()
}
