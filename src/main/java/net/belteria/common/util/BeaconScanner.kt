package net.belteria.common.util

import java.util.HashSet

/**
 * Scans for beacons and reports the found beacons to the [listener].
 * @param [uuids] is a [Set] of uuids which are used to find beacons
 * */
class BeaconScanner(
    uuids: HashSet<String>,
    private val listener: Listener,
    context: Context,
    scanIntervalInSeconds: Int
) {

    interface Listener {
        fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>)
    }

    /**
     * Each scan result is reported with this scanner as the first argument, so one listener can
     * tell several scanners apart.
     */
    private val impl = BeaconScannerImpl(uuids, context, scanIntervalInSeconds) {
        listener.onScanFinished(this, it)
    }

    fun start() {
        impl.start()
    }

    fun stop() {
        impl.stop()
    }

    fun isAvailable(): Boolean {
        return impl.isAvailable()
    }
}
