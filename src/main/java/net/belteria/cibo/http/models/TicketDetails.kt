/*
 * Serializable request and response shapes for looking up one ticket by its numeric id.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal object TicketDetails {

    @Serializable
    data class Payload(
        @SerialName("Id")
        val ticketId: Long,
    )

    /**
     * A missing Ticket key decodes as null.
     */
    @Serializable
    data class Response(
        @SerialName("Ticket")
        val ticket: Ticket? = null,
    )
}
