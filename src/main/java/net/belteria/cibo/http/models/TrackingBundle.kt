/*
 * Serializable response carrying only a return code; an absent ReturnCode decodes as zero.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal object TrackingBundle {

    @Serializable
    data class Response(
        @SerialName("ReturnCode")
        val returnCode: Int = 0,
    )
}
