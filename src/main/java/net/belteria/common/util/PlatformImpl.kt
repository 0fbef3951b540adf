/*
 * Declares the start/stop contracts that the shared code drives for the barometer, battery,
 * accelerometer, beacon scanner and system location, plus one builder function per contract. Each
 * builder takes the callback through which that implementation later reports readings. Callers
 * create an implementation through its function, call start to begin receiving updates and stop to
 * end them.
 */
package net.belteria.common.util

/*
 * The platform implementations behind the common classes; each factory named like its interface
 * returns the Android one.
 */

interface BarometerImpl {
    fun start()
    fun stop()
    fun isAvailable(): Boolean
}

interface BatteryInfoImpl {
    fun start()
    fun stop()
}

interface AccelerometerImpl {
    fun start()
    fun stop()
    val isAvailable: Boolean
}

interface BeaconScannerImpl {
    fun start()
    fun stop()
    fun isAvailable(): Boolean
}

interface SystemLocationProviderImpl {
    fun start()
    fun stop()
    /**
     * Suspends until one location is available and returns it directly, instead of through the
     * update callback given to the builder.
     */
    suspend fun oneTimeLocation(): SystemLocation
}

/**
 * Found beacons reach update as a list on each report, and the set holds each scanned UUID once.
 */
fun BeaconScannerImpl(
    uuids: HashSet<String>,
    context: Context,
    scanIntervalInSeconds: Int,
    update: (List<Beacon>) -> Unit
): BeaconScannerImpl = AndroidBeaconScannerImpl(uuids, context, scanIntervalInSeconds, update)

fun SystemLocationProviderImpl(context: Context, update: (SystemLocation) -> Unit): SystemLocationProviderImpl =
    AndroidSystemLocationProviderImpl(context, update)

/**
 * The platform factory always returns the Android accelerometer implementation.
 */
fun AccelerometerImpl(context: Context, callback: (Accelerometer.Data) -> Unit): AccelerometerImpl =
    AndroidAccelerometer(context, callback)

fun BarometerImpl(context: Context, update: (Barometer.Data) -> Unit): BarometerImpl {
    return AndroidBarometerImpl(context, update)
}

fun BatteryInfoImpl(context: Context, callback: (BatteryInfo.Update) -> Unit): BatteryInfoImpl {
    return AndroidBatteryInfoImpl(context, callback)
}
