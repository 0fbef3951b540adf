/*
 * Response body saying whether the user holds an entitlement.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object Entitlement {
    @Serializable
    data class Response(
        @SerialName("HasEntitlement") val hasEntitlement: Boolean,
    )
}
