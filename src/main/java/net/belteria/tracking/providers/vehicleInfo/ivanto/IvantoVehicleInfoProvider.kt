package net.belteria.tracking.providers.vehicleInfo.ivanto

import kotlin.experimental.and
import net.belteria.common.util.BeaconService
import net.belteria.common.util.BeaconServiceScanner
import net.belteria.common.util.Context
import net.belteria.common.util.extensions.bytearray.toHexString
import net.belteria.gisprovider.generic.FileProvider
import net.belteria.tracking.Connectible
import net.belteria.tracking.Event
import net.belteria.tracking.Event.Action
import net.belteria.tracking.providers.Provider

/**
 * Builds a Connectible from the service flags of a line, or returns null if no service is offered.
 */
private fun Connectible.Companion.fromServices(
    services: Byte,
    beacon: BeaconService,
    context: Context,
): Connectible? {
    // No flags set means there is nothing to connect to, so no Connectible is built.
    if (services == 0.toByte()) return null

    // Each bit adds one service: 0x01 stop request, 0x02 service request, 0x04 door signal. For
    // example, services = 5 yields stop request and door signal. The payloads written are 1, 2 and
    // 3, so the door signal payload differs from its flag bit.
    val list = mutableListOf<Connectible.Service>()
    if ((services and 1) != 0.toByte()) {
        list.add(Connectible.Service(Connectible.Service.StopRequestCode, "StopRequest", "00001F20-0000-1000-8000-00805F9B34FB", byteArrayOf(1)))
    }
    if ((services and 2) != 0.toByte()) {
        list.add(Connectible.Service(Connectible.Service.ServiceRequest, "ServiceRequest", "00001F20-0000-1000-8000-00805F9B34FB", byteArrayOf(2)))
    }
    if ((services and 4) != 0.toByte()) {
        list.add(Connectible.Service(Connectible.Service.DoorSignalRequest, "DoorSignalRequest", "00001F20-0000-1000-8000-00805F9B34FB", byteArrayOf(3)))
    }
    return Connectible(beacon.uuid, "00001F1F-0000-1000-8000-00805F9B34FB", context, list)
}

/**
 * Provider to scan for Bluetooth Beacons sent from Ivanto-Systems
 *
 * Limitations:
 *  * Because Ivanto Beacons are scanned over Bluetooth, it is done asynchronous.
 *    While the provider should send events about entering and leaving a vehicle,
 *    it might be possible to send two vehicleFound events one after another, or event
 *    skip an important event (for example if the phone is very slow, or bluetooth is
 *    very inaccurate)
 *
 * ToDo: Think about restarting bluetooth if it is acting weird.
 */
class IvantoVehicleInfoProvider(
    private val context: Context,
    fileProvider: FileProvider,
    scanIntervalInSeconds: Int = 10,
) : Provider(), BeaconServiceScanner.Listener {

    private val parser = Parser(fileProvider)
    override val logTag = "Provider.Ivanto"
    /**
     * Only beacons advertising this service UUID are reported. Results arrive through
     * onScanFinished every scanIntervalInSeconds seconds.
     */
    private val scanner = BeaconServiceScanner(listOf("00001F1F-0000-1000-8000-00805F9B34FB"), context, this, scanIntervalInSeconds)

    private var currentVehicle: Event.VehicleInfo? = null
    private var currentVehicleList: List<Event.VehicleInfo>? = null

    override fun start() {
        super.start()

        // A second start leaves the scanner untouched.
        if (isRunning) return

        scanner.start()
        this.isRunning = true
    }

    override fun stop() {
        super.stop()
        scanner.stop()
        this.isRunning = false
    }

    override fun onScanFinished(services: Set<BeaconService>) {
        logger.trace { "Found Bluetooth-Services: $services" }
        // Beacons without advertisement bytes, or whose data fails to parse, are dropped. The rest
        // are sorted by descending signal strength, so vehicles[0] is the vehicle with the
        // strongest signal.
        val vehicles = services
            .filter { it.advertisementData?.byteArray != null }
            .sortedByDescending { it.rssi }
            .associateWith { parser.parseLine(it.advertisementData!!.byteArray!!) }
            .mapNotNull { (beacon, line) ->
                 if (line == null) {
                     return@mapNotNull null
                 }

                Event.VehicleInfo(line.name, line.direction, line.efaId).apply {
                    nextStop = line.nextStop
                    bytes = line.bytes?.toHexString()
                    connectible = Connectible.fromServices(line.services, beacon, context)
                    // Keeps the first-seen time of a vehicle that was already in the previous
                    // scan, so it is not reset on every scan.
                    currentVehicleList?.firstOrNull { it == this }?.firstSeenAt?.let { firstSeenAt = it }
                }
            }
        // This local copy keeps the previous vehicle for the VehicleLost event after the field is
        // cleared.
        val currentVehicle = currentVehicle
        logger.trace { "Found vehicles: $vehicles" }
        logger.trace { "Current vehicleInfo is $currentVehicle" }

        // VehicleUpdate is sent only when the list differs from the previous scan, including when
        // it becomes empty.
        if (vehicles != currentVehicleList) {
            sendEvent(Event(action = Action.VehicleUpdate, vehicleInfo = vehicles))
            currentVehicleList = vehicles
        }

        if (currentVehicle != null) {
            logger.trace { "Checking for current vehicleInfo." }
            // VehicleLost is sent first, then VehicleFound for the strongest remaining vehicle if
            // there is one. While the current vehicle stays in the list it is kept, even if
            // another vehicle is stronger.
            if (!vehicles.contains(currentVehicle)) {
                logger.debug { "Current vehicleInfo was not found. Sending VEHICLE_LOST." }
                this.currentVehicle = null
                sendEvent(Event(action = Action.VehicleLost, vehicleInfo = listOf(currentVehicle)))

                if (vehicles.any()) {
                    logger.debug { "Found new vehicleInfo. Sending VEHICLE_FOUND. ${vehicles[0]}" }
                    this.currentVehicle = vehicles[0]
                    sendEvent(Event(action = Action.VehicleFound, vehicleInfo = vehicles))
                }
            } else {
                logger.trace { "Current vehicleInfo is still found. Sending nothing." }
            }
        } else {
            if (vehicles.isNotEmpty()) {
                logger.debug { "Found new vehicleInfo. Sending VEHICLE_FOUND. ${vehicles[0]}" }
                this.currentVehicle = vehicles[0]
                sendEvent(Event(action = Action.VehicleFound, vehicleInfo = vehicles))
            }
        }
    }
}
