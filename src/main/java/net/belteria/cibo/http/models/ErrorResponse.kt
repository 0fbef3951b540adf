package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A body without the "Error" key decodes with a null error, so a regular response is not taken
 * for an error.
 */
@Serializable
class ErrorResponse(
    @SerialName("Error") val error: Message? = null,
) {
    @Serializable
    class Message(
        @SerialName("MessageID") val messageID: Int,
        @SerialName("Message") val message: String? = null,
    )
}
