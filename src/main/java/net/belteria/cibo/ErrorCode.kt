package net.belteria.cibo

/**
 * Codes of the errors the SDK reports. Server errors carry the server's message id; the others are
 * the SDK's own.
 */
enum class ErrorCode(val code: Int) {
    UnknownError(1),
    InternalError(2),
    InvalidResponse(3),
    RequestFailed(4),
    RequestTimeOut(5),
    NoInternetConnection(6),
    Unauthorized(7),
    UserNotLoggedIn(8),
    AccessTokenExpired(9),
    NonMatchingProfileIdForActiveCheckIn(10),
    MissingLocationPermission(11),
    LocationServicesDisabled(12),
    ReducedAccuracyLocations(13),
    CouldNotGetCurrentPosition(14),
    DetectedMockLocation(15),
    NoStopsNearby(16),
    StopNotMatchingCoordinate(17),
    InvalidTrafficNetwork(18),

    ActiveCheckIn(-1001),
    ActiveCheckInWithoutConfirmation(-1002),
    NoActiveCheckIn(-1003),
    NoOrderWindowAvailable(-1004),
    NoPaymentProviderAvailable(-1005),
    NoPaymentProviderAvailableForUser(-1006),
    PriceCalculation(-1007),
    UserBlocked(-1008),
    UserDataOrganizationNameNotAvailable(-1009);

    companion object {
        /**
         * The code with this value, or null for a value the SDK does not know.
         */
        fun withValue(value: Int): ErrorCode? = entries.firstOrNull { it.code == value }
    }
}
