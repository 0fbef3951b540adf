/*
 * Holds a stop together with the date-time of its pending check-out, as serializable data.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * The dateTime field is encoded and decoded through ISO8601DateTimeSerializer instead of a default
 * serializer.
 */
@Serializable
data class PendingCheckOut(
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val dateTime: DateTime,
    val stop: Stop
)
