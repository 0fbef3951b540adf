package net.belteria.cibo

import net.belteria.cibo.http.models.CheckIn
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter

/**
 * The ticket of a check-in. [validFrom] and [validTo] are ISO 8601 times; [pendingCheckOut] is set
 * while a check-out waits to be sent.
 */
data class Ticket(
    val qrCode: String,
    val qrCodeImage: String?,
    val tripId: String,
    val validFrom: String,
    val validTo: String,
    val dob: String?,
    val holder: String?,
    val gender: String?,
    val tariffScopeArea: String?,
    val tariffScope: List<String>,
    val pendingCheckOut: PendingCheckOut? = null
) {
    /**
     * Whether the ticket is valid now, on the server's clock: the device's time plus
     * [timeDifference] seconds.
     */
    fun isValid(timeDifference: Int?): Boolean {
        val now = DateTime().plus(timeDifference ?: 0)
        val from = ISO8601Formatter.parse(validFrom) ?: return false
        val to = ISO8601Formatter.parse(validTo) ?: return false

        return now >= from && now <= to
    }

    companion object {
        fun fromCheckInResponse(response: CheckIn.Response): Ticket = Ticket(
            qrCode = response.qrCode,
            qrCodeImage = response.qrCodeImage,
            tripId = response.tripId,
            validFrom = response.validFrom,
            validTo = response.validTo,
            dob = response.dob,
            holder = response.holder,
            gender = response.gender,
            tariffScopeArea = response.tariffScopeArea,
            tariffScope = response.tariffScope
        )
    }
}
