/*
 * Wire models of the attribute list request: the usage that is sent and the attributes that come
 * back. When the backend sends no "Attributes", that field decodes as null.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object AttributeList {
    @Serializable
    data class Payload(
        @SerialName("Usage") val usage: Int,
    )

    @Serializable
    data class Response(
        @SerialName("Attributes") val attributes: List<Attribute>? = null,
    )

    @Serializable
    data class Attribute(
        @SerialName("Id") val id: Int,
        @SerialName("Key") val key: String,
        @SerialName("Description") val description: String,
        @SerialName("Usage") val usage: Int,
    )
}
