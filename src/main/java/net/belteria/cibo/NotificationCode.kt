/*
 * Numbers the notifications. The sets in Notification decide which codes end the trip and which
 * ask whether to continue.
 */
package net.belteria.cibo

/**
 * The notifications the SDK raises; the name forms the text key (see
 * [net.belteria.cibo.i18n.Keys.notification]).
 */
enum class NotificationCode(val code: Int) {
    CheckOutStarted(1),
    CheckOutFinished(2),
    RemindToCheckOut(3),
    DetectedMockLocation(4),
    MissingLocationPermission(5),
    /**
     * Warnings come before the code that ends the trip, for example 6 then 7, or 8, 9, 10. Only
     * the final codes end it.
     */
    LeftValidTrafficNetworkWarning(6),
    LeftValidTrafficNetwork(7),
    MaxTravelTimeExceededWarning(8),
    MaxTravelTimeExceededLastWarning(9),
    MaxTravelTimeExceeded(10),
    MaxStopStayDurationExceededWarning(11),
    MaxStopStayDurationExceededLastWarning(12),
    MaxStopStayDurationExceeded(13),
    StoppedUsingPublicTransportSuggestion(14),
    StoppedUsingPublicTransportWarning(15),
    StoppedUsingPublicTransportBeOut(16),
    ExitVehicleNoTransitStationSuggestion(17),
    ExitVehicleNoTransitStationBeOut(18)
}
