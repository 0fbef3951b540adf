/*
 * Bridges a callback-based platform beacon scanner to coroutines, either as a continuous flow of
 * scan results or as one suspended scan. Both paths convert raw beacons with toBeaconInfo, which
 * keeps only beacons known to the GIS beacon provider and orders them nearest first. The flow
 * starts scanning when collected and stops the scanner when collection ends. The one-shot scan
 * stops the scanner inside its listener.
 */
package net.belteria.tracking.util

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import net.belteria.common.logger.Logging
import net.belteria.common.util.Beacon
import net.belteria.common.util.BeaconScanner as NetBelteriaBeaconScanner
import net.belteria.common.util.Context
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event
import net.belteria.tracking.providers.beaconInfo.UUIDs
import net.belteria.tracking.providers.beaconInfo.fromGisBeacon

public class BeaconScanner(
    private val context: Context,
    gisProvider: GisProvider,
) {

    private val logger = Logging.logger("BeaconScanner")
    private val beaconProvider = gisProvider.beaconProvider
    public constructor(context: Context) : this(
        context = context,
        gisProvider = GisProvider(context)
    )

    public fun asFlow(scanInterval: Duration = 10.seconds): Flow<List<Event.BeaconInfo>> = callbackFlow {
        val callback: NetBelteriaBeaconScanner.Listener = object : NetBelteriaBeaconScanner.Listener {
            override fun onScanFinished(scanner: NetBelteriaBeaconScanner, beacons: List<Beacon>) {
                val beaconInfos = beacons.toBeaconInfo()
                // trySendBlocking blocks the callback thread while the channel buffer is full, so
                // a slow collector holds back delivery instead of dropping lists.
                trySendBlocking(beaconInfos)
            }
        }

        val netBelteriaBeaconScanner = NetBelteriaBeaconScanner(
            uuids = beaconProvider.uuids.toHashSet(),
            listener = callback,
            context = context,
            scanIntervalInSeconds = scanInterval.inWholeSeconds.toInt()
        )
        netBelteriaBeaconScanner.start()
        // awaitClose keeps the producer running until collection is cancelled, then stops the
        // underlying scanner.
        awaitClose {
            netBelteriaBeaconScanner.stop()
        }
    }

    public suspend fun scan(intervalSeconds: Int = 3): List<Event.BeaconInfo> = suspendCoroutine { continuation ->
        logger.trace { "Starting beacon scan" }
        val callback: NetBelteriaBeaconScanner.Listener = object : NetBelteriaBeaconScanner.Listener {

            var resumed = false
            override fun onScanFinished(scanner: NetBelteriaBeaconScanner, beacons: List<Beacon>) {
                // The scanner is stopped on every callback, including any that arrive after the
                // result was delivered.
                scanner.stop()

                // The listener may be called more than once; the continuation is resumed only on the first call.
                if (resumed) {
                    return
                }
                // Resuming a continuation a second time throws IllegalStateException, so the flag
                // must be set before resume.
                resumed = true

                logger.trace { "Beacons: $beacons" }

                continuation.resume(beacons.toBeaconInfo())
            }

        }

        val netBelteriaBeaconScanner = NetBelteriaBeaconScanner(
            uuids = UUIDs,
            listener = callback,
            context = context,
            scanIntervalInSeconds = intervalSeconds
        )
        // When scanning is unavailable, the caller gets an empty list at once and the scanner is
        // never started.
        when(netBelteriaBeaconScanner.isAvailable()) {
            true -> {
                netBelteriaBeaconScanner.start()
            }
            false -> {
                continuation.resume(emptyList())
            }
        }
    }

    private fun List<Beacon>.toBeaconInfo(): List<Event.BeaconInfo> {
        // Sorting by ascending distance before the lookup puts the nearest known beacon first.
        // Beacons whose uuid, major and minor have no match in the provider are dropped.
        return sortedBy { it.distance }
            .mapNotNull {
                val gisBeacon = beaconProvider.find(
                    it.uuid,
                    it.major,
                    it.minor
                )
                return@mapNotNull gisBeacon?.let { beacon ->
                    Event.BeaconInfo.fromGisBeacon(
                        beacon,
                        it.distance
                    )
                }
            }
    }

}
