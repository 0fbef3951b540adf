/*
 * Checks how the beacon and stop providers and the ivanto parser turn input into events or lines,
 * with data written into filesDir by writeGisFile. Under Robolectric, the beacon test starts a
 * BeaconInfoProvider over one GIS beacon record and feeds batch scan results straight into the
 * registered scan callback. It then checks the events the listener collects, in order. Main-looper
 * tasks only run when the test idles the shadow looper, so it idles after start() and after the
 * first scan.
 */
package net.belteria.tracking.providers.beaconInfo

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event
import net.belteria.tracking.Event.Action
import net.belteria.tracking.providers.Provider
import net.belteria.tracking.writeGisFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconInfoProviderTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * An iBeacon advertisement: flags, then Apple manufacturer data with uuid, major, minor and
     * the measured power.
     */
    private fun iBeacon(uuid: String, major: Int, minor: Int): ScanResult {
        // The uuid text with dashes removed is read as hex pairs, so each two characters become
        // one byte of the 16-byte id.
        val id = uuid.replace("-", "").chunked(2).map { it.toInt(16).toByte() }
        val bytes = byteArrayOf(2, 0x01, 0x06, 0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + id +
            byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), (-59).toByte())
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // The RSSI of -65 and the timestamp of 0 are the same for every advertisement this helper
        // builds.
        return ScanResult(device, ScanRecord.parseFromBytes(bytes), -65, 0L)
    }

    @Test
    fun scannedBeaconsGiveBeaconUpdateAndBeaconLocation() {
        // single() fails the test unless UUIDs holds exactly one uuid.
        val uuid = UUIDs.single()
        val at = Coordinate(48.1394, 11.5653).toMRCV()
        // The record gives the uuid with major 100 and minor 1, the global id, the MRCV x and y of
        // the coordinate, and level -1. The later assertions read the global id and level back
        // from this record.
        writeGisFile(app, "gis_beacons.bin", "$uuid;100;1;de:09162:6:1:1;${at.x};${at.y};-1\n")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The adapter is enabled and BLUETOOTH_SCAN is granted before start(), so both hold when
        // the provider starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)

        val provider = BeaconInfoProvider(AndroidContext(app), GisProvider(AndroidContext(app)))
        val events = mutableListOf<Event>()
        provider.addListener(object : Provider.Listener {
            override fun onProviderUpdate(provider: Provider, event: Event) {
                events += event
            }
        })
        provider.start()
        // Runs the tasks that start() posted, before the scan callback is looked up below.
        // scanCallbacks.single() then needs exactly one registered callback.
        shadowOf(Looper.getMainLooper()).idle()

        // The beacon with major 100 is in the GIS data, the other one is not.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onBatchScanResults(mutableListOf(iBeacon(uuid, 100, 1), iBeacon(uuid, 200, 1)))
        // The events are only checked after the tasks posted for the batch have run.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(Action.BeaconUpdate, Action.LocationUpdate), events.map { it.action })
        // Only the major-100 beacon is reported, so beaconInfo holds a single entry.
        val beacon = events[0].beaconInfo!!.single()
        assertEquals("de:09162:6:1:1" to -1, beacon.globalId to beacon.level)
        val location = events[1].location!!
        assertEquals("beacon", location.source)
        assertEquals(-1, location.level)
        // The location's accuracy is the beacon's estimated distance truncated to an Int.
        assertEquals(beacon.distance!!.toInt(), location.accuracy)
        // The 1e-6 tolerance allows for the round trip through MRCV coordinates.
        assertEquals(48.1394, location.wgs84!!.lat, 1e-6)
        // The provider's current location is the one the last LocationUpdate carried.
        assertEquals(provider.currentLocation(), location)

        // The same scan again changes nothing, an empty one loses the location.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onBatchScanResults(mutableListOf(iBeacon(uuid, 100, 1)))
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onBatchScanResults(mutableListOf())
        // Two more events arrive in all: the repeated scan adds none, and the empty batch adds a
        // BeaconUpdate and then LocationUnknown.
        assertEquals(
            listOf(Action.BeaconUpdate, Action.LocationUpdate, Action.BeaconUpdate, Action.LocationUnknown),
            events.map { it.action }
        )

        provider.stop()
    }
}
