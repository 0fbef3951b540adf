package net.belteria.common.util

import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration

/**
 * Scans continuously for iBeacons with the given UUIDs.
 */
interface BeaconScanner2 {
    fun isAvailable(): Boolean

    /**
     * Emits the beacons seen in the last 10 s, sorted, every scanInterval.
     */
    fun asFlow(scanInterval: Duration): Flow<List<Beacon>>
}

fun BeaconScanner2(context: Context, uuids: List<String>): BeaconScanner2 = AndroidBeaconScanner2(context, uuids)
