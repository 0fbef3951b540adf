/*
 * Request and response bodies for listing the user's tickets; every payload field may be left
 * null.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object MyTickets {
    /**
     * Either an order window or a date range (ISO 8601) with paging.
     */
    @Serializable
    data class Payload(
        @SerialName("OrderWindowId") val orderWindowId: Long? = null,
        @SerialName("From") val from: String? = null,
        @SerialName("To") val to: String? = null,
        @SerialName("Index") val index: Int? = null,
        @SerialName("MaxNumber") val maxNumber: Int? = null,
    )

    /**
     * A body without MyTickets decodes to a null list rather than failing.
     */
    @Serializable
    data class Response(
        @SerialName("MyTickets") val myTickets: List<Ticket>? = null,
    )
}
