/*
 * Serializable record of a check-out: its type, the stop, a notification, and a timestamp that a
 * custom serializer writes and reads in ISO 8601 form.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.CheckOut
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

@Serializable
data class CheckOutInfo(val type: CheckOut.Payload.CheckOutType,
                        @Serializable(with = ISO8601DateTimeSerializer::class) val dateTime: DateTime,
                        val stop: Stop,
                        val notification: Notification)
