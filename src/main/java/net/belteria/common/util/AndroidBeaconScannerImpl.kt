/*
 * Scans for Bluetooth LE beacons and reports those whose uuid is in the given set. start checks
 * for an adapter, then launches a main-scope coroutine that gets BLUETOOTH_SCAN permission on
 * Android 12 and later, possibly by suspending until RequestPermissionActivity answers, and starts
 * a batched scan. Batches are converted, filtered and passed to update. Failures and denied
 * permission report an empty list.
 */
package net.belteria.common.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class AndroidBeaconScannerImpl(
    val uuids: HashSet<String>,
    val context: Context,
    val scanIntervalInSeconds: Int,
    val update: (List<Beacon>) -> Unit
) : BeaconScannerImpl {

    private var mainScope: CoroutineScope = MainScope()
    private var isScanning = false

    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, scanResult: ScanResult?) {
            // not used
        }

        // With a nonzero report delay, results arrive here in batches. Entries that toBeacon
        // cannot convert are dropped, and a null list yields an empty update.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            update(
                (results ?: emptyList())
                    .mapNotNull { it.toBeacon() }
                    .filter { uuids.contains(it.uuid) }
            )
        }
        // The error code is discarded. Callers see the same empty list as for a denied permission.
        override fun onScanFailed(errorCode: Int) {
            update(emptyList())
        }
    }

    private fun scanLeDevice(enable: Boolean) {
        val adapter = bluetoothAdapter ?: return
        if (!enable) {
            isScanning = false
            adapter.bluetoothLeScanner?.stopScan(leScanCallback)
            return
        }
        // Runs in a coroutine because requestPermission may suspend while the permission activity
        // is shown.
        mainScope.launch {
            if (!requestPermission()) {
                update(emptyList())
                return@launch
            }
            isScanning = true
            // One filter per uuid lets the scanner prefilter. The callback still checks uuids
            // again.
            val filters = uuids.map { it.toScanFilter() }.toList()
            // The report delay is in milliseconds. For example, an interval of 5 gives 5000 ms, so
            // update fires roughly every five seconds.
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(scanIntervalInSeconds * 1000L)
                .build()
            adapter.bluetoothLeScanner?.startScan(filters, settings, leScanCallback)
        }
    }

    private suspend fun requestPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }
        if (hasScanPermission()) {
            return true
        }
        // Asks for the permission in a separate activity, which resumes the continuation with the result
        return suspendCoroutine { continuation: Continuation<Boolean> ->
            Intent(context.ctx, RequestPermissionActivity::class.java).apply {
                putExtra("Permissions", Manifest.permission.BLUETOOTH_SCAN)
                // The coroutine stays suspended until the continuation registered here is resumed.
                putExtra("RequestCode", RequestPermissionActivity.addContinuation(continuation))
                // Needed to start an activity from a context that is not itself an activity.
                flags = FLAG_ACTIVITY_NEW_TASK
                context.ctx.startActivity(this)
            }
        }
    }

    private fun hasScanPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(
                context.ctx,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    override fun start() {
        // Unlike stop, which returns quietly, start fails loudly when there is no adapter.
        bluetoothAdapter ?: throw UnsupportedOperationException("No bluetooth adapter found")
        scanLeDevice(true)
    }

    override fun stop() {
        bluetoothAdapter ?: return
        mainScope.launch {
            scanLeDevice(false)
        }
    }

    /**
     * False when there is no adapter or when Bluetooth is turned off.
     */
    override fun isAvailable(): Boolean {
        return bluetoothAdapter?.isEnabled == true
    }

    /**
     * NONE mode means initialisation is unsynchronised. The value is null if the service or its
     * adapter is absent.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        val bluetoothManager =
            context.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothManager?.adapter
    }

}
