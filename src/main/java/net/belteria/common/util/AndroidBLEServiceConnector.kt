/*
 * Performs one write of a byte value to a characteristic on a BLE device picked out by its
 * address. writeValue records the target, arms a five-second timeout and starts a scan filtered by
 * service UUID. The scan callback stops scanning at the first result with a matching address and
 * connects GATT. The GATT callback then discovers services, writes the value and reports the write
 * status. Outcomes go through onFail or onSuccess, which tear down the timer, scan and connection
 * before invoking the callback on the main scope. On Android 12 and later, scan and connect
 * permissions are requested before the scan starts.
 */
package net.belteria.common.util

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import java.util.Timer
import java.util.UUID

import kotlin.concurrent.timer
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import net.belteria.common.logger.Logging
import net.belteria.common.util.BLEServiceConnectorResult.ERR_DEVICE_NOT_FOUND
import net.belteria.common.util.BLEServiceConnectorResult.ERR_SERVICE_NOT_FOUND
import net.belteria.common.util.BLEServiceConnectorResult.ERR_WRITE_FAILED

internal class AndroidBLEServiceConnector(
    private val context: Context,
    private val callback: (BLEServiceConnectorResult, BLEServiceConnector) -> Unit
) : BLEServiceConnector {

    /**
     * Target of the current write. writeValue overwrites these, and the scan and GATT callbacks
     * read them.
     */
    private var deviceUUID: String? = null
    private var serviceUUID: UUID? = null
    private var characteristicUUID: UUID? = null
    private var value: ByteArray? = null

    /**
     * Timeout for the current write. It is null after tearDown, and the deferred scan start in
     * scanLeDevice checks for that.
     */
    private var timer: Timer? = null

    private var filters: MutableList<ScanFilter> = mutableListOf()
    private var scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()

    private var connectedDevice: BluetoothDevice? = null
    private var gatt: BluetoothGatt? = null

    private var isScanning: Boolean = false
    /**
     * Stops a second connect when several scan results for the address arrive before the scan has
     * stopped.
     */
    private var isDeviceFound: Boolean? = false

    private val logger = Logging.logger("BLEServiceConnector")
    /**
     * Runs the deferred scan start and every callback invocation on the main thread.
     */
    private val scope: CoroutineScope = MainScope()

    /**
     * Scans for the device and writes the value to the given characteristic.
     */
    override fun writeValue(
        deviceUUID: String,
        serviceUUID: String,
        characteristicUUID: String,
        value: ByteArray
    ) {
        logger.trace { "writeValue(deviceUUID: $deviceUUID, serviceUUID: $serviceUUID, characteristicUUID: $characteristicUUID, value: $value)" }

        // First fires after 5000 ms. Calling cancel inside the task ends the repetition, so the
        // timeout reports once. tearDown cancels it if the write finishes first.
        timer = timer("UpdatingBeacons", false, 5000, 5000) {
            cancel() // fire only once
            scope.launch {
                onFail(ERR_DEVICE_NOT_FOUND) { "Device not found" }
            }
        }

        this.deviceUUID = deviceUUID
        this.isDeviceFound = false
        // UUID.fromString throws on a malformed string, and by this point the timer is already
        // running.
        this.serviceUUID = UUID.fromString(serviceUUID)
        this.characteristicUUID = UUID.fromString(characteristicUUID)
        this.value = value

        // The filter only checks that the advertisement carries the service UUID. The device
        // address is matched later, in the scan callback.
        val scanFilter: ScanFilter = ScanFilter.Builder().setServiceUuid(
            ParcelUuid.fromString(serviceUUID)
        ).build()

        // Replaces the previous write's filter, so only the current service is scanned for.
        filters.clear()
        filters.add(scanFilter)

        scanLeDevice(true)
    }

    /**
     * Cached Bluetooth adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy(LazyThreadSafetyMode.NONE) {
        (context.ctx
            .getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    private val leScanCallback: ScanCallback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            logger.trace { "onScanResult() callbackType: $callbackType, result: $result" }

            result?.let {
                // deviceUUID is compared with the hardware address string the scan reports.
                if (it.device.address == deviceUUID) {
                    if (isDeviceFound == false) {
                        scanLeDevice(false)
                        isDeviceFound = true
                        connectedDevice = result.device
                        // Connects with autoConnect set to true, so the link may form only when
                        // the device becomes reachable. The still-running timer limits how long
                        // this can take.
                        gatt = result.device.connectGatt(
                            context.ctx,
                            true,
                            gattCallback
                        )
                    }
                }
            }
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            logger.trace { "onConnectionStateChange() gatt: $gatt, status: $status, newState: $newState" }
            if (gatt == null) { // null-check
                onFail(ERR_DEVICE_NOT_FOUND) { "gatt is null" }
                return
            }

            // Only the connected state is acted on. A disconnect before discovery produces no
            // report here, so the timeout reports it later.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    val discoverServices = gatt.discoverServices()
                    if (!discoverServices) {
                        onFail(ERR_SERVICE_NOT_FOUND) { "Could not start `discoverServices()`" }
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            logger.trace { "onServicesDiscovered: status = $status" }
            // Either lookup yields null when the service or characteristic is absent, and both
            // cases lead to the same failure.
            val characteristic = gatt?.getService(serviceUUID)
                ?.getCharacteristic(characteristicUUID)
            if (gatt == null || characteristic == null) {
                onFail(ERR_SERVICE_NOT_FOUND) { "Did not find characteristic: $characteristicUUID on service $serviceUUID" }
                return
            }

            logger.trace { "writing to characteristic..." }

            // writeCharacteristic returning true only means the request started. The real outcome
            // arrives later in onCharacteristicWrite.
            characteristic.value = value
            val writeResult = gatt.writeCharacteristic(characteristic)
            gatt.setCharacteristicNotification(characteristic, false)
            if (!writeResult) {
                onFail(ERR_SERVICE_NOT_FOUND) { "Initializing writeCharacteristic failed" }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            logger.trace { "onCharacteristicWrite(): status = $status" }
            // Any status other than GATT_SUCCESS counts as a failed write and is reported with its
            // code.
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> onSuccess()
                else -> {
                    onFail(ERR_WRITE_FAILED) { "Could not write value to peripheral. StatusCode: $status" }
                }
            }
        }
    }

    /**
     * Tears down the state of this connector.
     */
    private fun tearDown() {
        logger.trace { "tearDown()" }
        // cancel the timer
        timer?.cancel()
        // Clearing the timer also stops a scan start that is still waiting on permissions, through
        // the check in scanLeDevice.
        timer = null

        scanLeDevice(false)
        // Disconnecting and then closing releases the client. Nulling gatt turns a repeated
        // tearDown into a no-op for the connection.
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    /**
     * Handles failures of this connector and logs the error.
     */
    fun onFail(result: BLEServiceConnectorResult, msg: () -> Any) {
        logger.trace { "onFail()" }
        logger.error(msg)
        tearDown()

        // The callback is launched only after teardown, so state is already reset if the caller
        // immediately calls writeValue again.
        scope.launch { callback.invoke(result, this@AndroidBLEServiceConnector) }
    }

    /**
     * Handles a successful write of this connector.
     */
    private fun onSuccess() {
        logger.trace { "onSuccess()" }
        tearDown()

        // Success follows the same order as failure: tear down first, then report OK on the main
        // scope.
        scope.launch { callback.invoke(BLEServiceConnectorResult.OK, this@AndroidBLEServiceConnector) }
    }

    /**
     * Starting a scan is deferred into a coroutine because the permission requests suspend.
     * Stopping runs synchronously.
     */
    private fun scanLeDevice(enable: Boolean) {
        logger.trace { "scanLeDevice() enable = $enable" }
        if (enable) {
            scope.launch {
                // If a permission is denied, no scan starts and the timer later reports
                // ERR_DEVICE_NOT_FOUND.
                if (!requestScanPermission()) return@launch
                if (!requestConnectPermission()) return@launch
                // A write that timed out while the user answered is over: no scan starts for it.
                if (timer == null) return@launch
                isScanning = true
                // bluetoothLeScanner is null when Bluetooth is off. In that case nothing starts,
                // and the timeout reports the failure.
                bluetoothAdapter.bluetoothLeScanner?.startScan(
                    filters,
                    scanSettings,
                    leScanCallback
                )
            }
        } else {
            isScanning = false
            // Stopping runs immediately, not in a coroutine, and only with the scan permission,
            // without which stopScan throws.
            if (hasPermission(Manifest.permission.BLUETOOTH_SCAN))
                bluetoothAdapter.bluetoothLeScanner?.stopScan(leScanCallback)
        }
    }

    private suspend fun requestScanPermission(): Boolean {
        // Below Android 12 (API 31) these runtime permissions do not exist, so they are treated as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return requestPermission(Manifest.permission.BLUETOOTH_SCAN)
    }

    private suspend fun requestConnectPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return requestPermission(Manifest.permission.BLUETOOTH_CONNECT)
    }

    /**
     * Suspends until the continuation registered with RequestPermissionActivity.addContinuation is
     * resumed. The code that call returns is sent as the RequestCode extra.
     */
    private suspend fun requestPermission(permission: String): Boolean {
        if (hasPermission(permission)) return true
        return suspendCoroutine { cont ->
            val intent = Intent(context.ctx, RequestPermissionActivity::class.java)
            intent.putExtra("Permissions", permission)
            intent.putExtra(
                "RequestCode",
                RequestPermissionActivity.addContinuation(cont)
            )
            // A context that is not an Activity needs this flag to start an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.ctx.startActivity(intent)
        }
    }

    /**
     * Checks the grant without asking the user, which is what the synchronous stop path needs.
     */
    private fun hasPermission(permission: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(context.ctx, permission) == PackageManager.PERMISSION_GRANTED
    }
}
