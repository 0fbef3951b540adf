package net.belteria.cibo.supervisor

import android.Manifest
import android.location.LocationManager
import android.os.Looper
import backend.Backend
import java.util.Base64
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerImpl
import net.belteria.cibo.Error
import net.belteria.cibo.Notification
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.factory.ConfigurationFactory
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import net.belteria.tracking.Event
import net.belteria.tracking.TrackingControllerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A trip through ControllerImpl and the backend stand-in that the supervisor ends. */
@RunWith(RobolectricTestRunner::class)
class ForcedCheckOutTripTest {

    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private var checkOut: CheckOutData? = null

    private val delegate = object : Controller.Delegate {
        override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) { events += "checkIn" }
        override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) { checkOut = data }
        override fun onCheckOutFailed(error: Error) { events += "checkOutFailed ${error.code}" }
        override fun onCheckInFailed(error: Error) { events += "checkInFailed ${error.code}" }
        override fun onDisplayNotification(notification: Notification) {}
        override fun onDidLogin() {}
        override fun onLoginFailed(error: Error) {}
        override fun onDidLogout() {}
    }

    @After
    fun tearDown() {
        Backend.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(events.toString(), condition())
    }

    @Test
    fun leavingTheAreaOfValidityForcesACheckOut() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val config = ConfigurationFactory().create("demo", "demo", Backend.start(), emptyList())
        val controller = ControllerImpl(config, delegate, AndroidContext(app), { TrackingControllerFactory.create(it, app) }, "log")
        val encoder = Base64.getUrlEncoder().withoutPadding()
        controller.setAccessToken(
            listOf("""{"alg":"RS256"}""", """{"sub":"alice"}""", "sig").joinToString(".") { encoder.encodeToString(it.toByteArray()) },
            3600
        )

        val hbf = Stop("München Hbf", "de:09162:6", lat = 48.14040, lon = 11.55987)
        controller.checkIn(CheckInData(hbf, 1, 0, 0, 0, false, null, null))
        waitFor { "checkIn" in events }

        // Hamburg lies outside the demo area (Bavaria and the test areas).
        controller.onUpdate(Event(Event.Action.LocationUpdate, location = Event.Location(wgs84 = Coordinate(53.55, 9.99), accuracy = 10, source = "gps")))
        waitFor { checkOut != null }
        assertEquals(listOf(true, "München Hbf"), listOf(checkOut?.isForcedCheckOut, checkOut?.destination?.name))
        assertFalse(controller.isCheckedIn())
    }
}
