/*
 * Request and response JSON shapes for fetching one ticket by its numeric id.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CiBoTicketDetails {
    @Serializable
    data class Payload(
        @SerialName("Id") val id: Long
    )

    /**
     * The field type is written fully qualified because the enclosing object has the same simple
     * name as that class.
     */
    @Serializable
    data class Response(
        @SerialName("Ticket") val ticketDetails: net.belteria.cibo.CiBoTicketDetails
    )
}
