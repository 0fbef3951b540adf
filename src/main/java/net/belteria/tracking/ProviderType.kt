/*
 * Fixed set of provider kinds, with separate GPS and BLE location entries.
 */
package net.belteria.tracking

enum class ProviderType {
    Location,
    LocationGPS,
    LocationBLE,
    StopInfo,
    RouteInfo,
    VehicleInfoIvanto,
    AltitudeInfo,
    BatteryInfo
}
