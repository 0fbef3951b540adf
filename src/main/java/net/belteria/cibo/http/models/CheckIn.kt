/*
 * Request and response bodies for checking in, each property bound to its capitalised JSON key
 * through SerialName. Optional fields carry defaults, so a body that lacks them still decodes; a
 * response missing TripId, QrCode, ValidFrom or ValidTo fails to decode, and a missing TariffScope
 * becomes an empty list.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate

/**
 * Groups the check-in Payload and Response so they read as CheckIn.Payload and CheckIn.Response
 * beside the other endpoints' models.
 */
object CheckIn {
    /**
     * The check-in request as built from CheckInData; it is stored with the trip, so CheckInData
     * can be rebuilt from it.
     */
    @Serializable
    data class Payload(
        @SerialName("StopName") val stopName: String,
        @SerialName("StopId") val stopId: String,
        @SerialName("Coord") val coord: List<Coordinate>,
        @SerialName("Adults") val adults: Int,
        @SerialName("Children") val children: Int,
        @SerialName("Dogs") val dogs: Int = 0,
        @SerialName("Bikes") val bikes: Int = 0,
        @SerialName("FirstClass") val firstClass: Boolean = false,
        @SerialName("Handicapped") val handicapped: Boolean? = null,
        @SerialName("MinAge") val minAge: Int? = null,
        @SerialName("CommonOptions") val commonOptions: List<CommonOption>? = null,
    )

    /**
     * The ticket issued for the trip.
     */
    @Serializable
    data class Response(
        @SerialName("TripId") val tripId: String,
        @SerialName("QrCode") val qrCode: String,
        @SerialName("QrCodeImage") val qrCodeImage: String? = null,
        @SerialName("ValidFrom") val validFrom: String,
        @SerialName("ValidTo") val validTo: String,
        @SerialName("Dob") val dob: String? = null,
        @SerialName("Holder") val holder: String? = null,
        @SerialName("Gender") val gender: String? = null,
        @SerialName("TariffScopeArea") val tariffScopeArea: String? = null,
        @SerialName("TariffScope") val tariffScope: List<String> = emptyList(),
    )
}
