/*
 * Scans for Bluetooth LE beacons that match the configured UUIDs and exposes them as a Flow of
 * sorted lists. Each collection checks for a scanner, asks for scan permission if needed, starts a
 * scan whose callback keeps the latest result per beacon in a shared set, and runs a loop that
 * sends a sorted snapshot every scanInterval and drops stale entries. When the collector stops,
 * awaitClose stops the scan, and the loop ends with the flow's scope.
 */
package net.belteria.common.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import net.belteria.common.logger.Logging
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.suspendCoroutine
import kotlin.time.Duration

internal class AndroidBeaconScanner2(private val context: Context, uuids: List<String>) : BeaconScanner2 {

    private val logger = Logging.logger("BeaconScanner")

    /**
     * Normalized to upper case before the scan filters are built from them.
     */
    private val uuids = uuids.map { it.uppercase() }

    private val bluetoothManager: BluetoothManager? =
        context.getCtx().getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?

    private val adapter
        get() =
        bluetoothManager?.adapter


    override fun isAvailable(): Boolean {
        // A local copy is needed because the property getter is re-read on every access and cannot
        // be smart-cast.
        val adapter = adapter
        return adapter != null && adapter.isEnabled
    }

    private suspend fun requestPermission(): Boolean {
        // Below Android 12 (S), BLUETOOTH_SCAN is not a runtime permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        if (ActivityCompat.checkSelfPermission(
                context.getCtx(),
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        ) return true

        // Suspends until RequestPermissionActivity resumes the continuation stored under
        // requestCode, and that resume supplies the Boolean result.
        return suspendCoroutine { cont ->
            val intent = Intent(context.getCtx(), RequestPermissionActivity::class.java)
            // The permissions are sent as one comma-joined string.
            intent.putExtra(
                "Permissions", listOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ).joinToString(",")
            )

            val requestCode = RequestPermissionActivity.addContinuation(cont)
            intent.putExtra("RequestCode", requestCode)
            // Starting an activity from a context that is not an Activity requires a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.getCtx().startActivity(intent)
        }
    }

    override fun asFlow(scanInterval: Duration) = callbackFlow<List<Beacon>> {
        val scanner = adapter?.bluetoothLeScanner

        if (scanner == null) {
            logger.error { "No bluetooth adapter present." }
            // cancel does not end this block by itself, so the return that follows stops the scan
            // from being set up.
            cancel("No bluetooth adapter present.")
            return@callbackFlow
        }

        if (!requestPermission()) {
            logger.error { "Missing permission BLUETOOTH_SCAN" }
            cancel("Missing permission BLUETOOTH_SCAN")
            return@callbackFlow
        }

        // Scan results arrive on the main thread while the loop below reads and sweeps the set on
        // the collector's thread, so the set is a concurrent one.
        val beacons = ConcurrentHashMap.newKeySet<Beacon>(5)

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result ?: return
                val beacon = result.toBeacon() ?: return
                logger.trace { "onScanResult() => $beacon" }
                // add leaves an existing equal element in place, so removing it first keeps the
                // newest result in the set.
                beacons.remove(beacon)
                beacons.add(beacon)
            }

            override fun onScanFailed(errorCode: Int) {
                logger.error { "Failed with errorCode $errorCode" }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            }
        }
        val filters = uuids.map {
            it.toScanFilter()
        }.toList()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .build()

        logger.trace { "startScan()" }
        // If startScan fails, the failure is swallowed and the flow keeps emitting the set as it
        // is, which may be empty.
        runCatching {
            scanner.startScan(filters, settings, callback)
        }

        launch {
            // The first snapshot is delayed by one interval so the scan has time to collect
            // results.
            delay(scanInterval)
            while (true) {
                val sortedBeacons = beacons.sorted()
                logger.trace { "send() => $sortedBeacons" }
                // send suspends until the collector accepts the list, which holds back the sweep
                // and the next delay.
                send(sortedBeacons)
                val now =  DateTime()
                // Drop beacons not seen for more than 10 seconds
                beacons.removeIf{
                    now.minus(it.timestamp) > 10.0
                }
                delay(scanInterval)
            }
        }

        // This keeps the producer alive until the collector cancels or the flow is closed; only
        // then is the scan stopped.
        awaitClose {
            runCatching {
                scanner.stopScan(callback)
            }
        }
    }

}
