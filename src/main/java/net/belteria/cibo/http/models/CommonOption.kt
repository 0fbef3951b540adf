/*
 * A free key–value string pair sent as an extra option in requests.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommonOption(
    @SerialName("Key") val key: String,
    @SerialName("Value") val value: String,
)
