/*
 * Converts the user's check-in choices to and from the check-in request model. toCheckInPayload
 * turns the stop into a name, an id and a coordinate list with at most one entry, and puts the
 * extra options after the data's own. fromCheckInPayload rebuilds the data from a stored request,
 * which is how CurrentTrip gets its check-in stop.
 */
package net.belteria.cibo

import net.belteria.cibo.http.models.CheckIn

/**
 * What the user checks in with: the stop, the travellers and the options that choose the
 * configuration.
 */
data class CheckInData(
    val stop: Stop,
    val adults: Int,
    val children: Int,
    val dogs: Int,
    val bikes: Int,
    val firstClass: Boolean,
    val handicapped: Boolean?,
    val minAge: Int?,
    val commonOptions: List<CommonOption> = emptyList()
) {
    /**
     * The check-in request: this data's options followed by [commonOptions].
     */
    fun toCheckInPayload(commonOptions: List<net.belteria.cibo.http.models.CommonOption>): CheckIn.Payload =
        CheckIn.Payload(
            stopName = stop.name,
            stopId = stop.globalId,
            coord = listOfNotNull(stop.wgs84),
            adults = adults,
            children = children,
            dogs = dogs,
            bikes = bikes,
            firstClass = firstClass,
            handicapped = handicapped,
            minAge = minAge,
            commonOptions = this.commonOptions.map { net.belteria.cibo.http.models.CommonOption(it.key, it.value) } + commonOptions
        )

    companion object {
        // This is the inverse of toCheckInPayload, but not every detail comes back. Only the first
        // coordinate is read, so an empty list gives a stop without lat and lon. distance and
        // stationId stay null. All options, including those merged in, land in commonOptions, and
        // a null list reads as empty.
        fun fromCheckInPayload(payload: CheckIn.Payload): CheckInData = CheckInData(
            stop = Stop(
                name = payload.stopName,
                globalId = payload.stopId,
                lat = payload.coord.firstOrNull()?.lat,
                lon = payload.coord.firstOrNull()?.lon
            ),
            adults = payload.adults,
            children = payload.children,
            dogs = payload.dogs,
            bikes = payload.bikes,
            firstClass = payload.firstClass,
            handicapped = payload.handicapped,
            minAge = payload.minAge,
            commonOptions = payload.commonOptions.orEmpty().map { CommonOption(it.key, it.value) }
        )
    }
}
