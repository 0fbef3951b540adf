package net.belteria.cibo

import java.util.Base64
import net.belteria.cibo.configuration.factory.ConfigurationFactory
import net.belteria.cibo.http.models.CheckIn
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import net.belteria.tracking.TrackingControllerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ControllerImplLoginTest {

    private val app = RuntimeEnvironment.getApplication()

    private val events = mutableListOf<String>()

    private val delegate = object : Controller.Delegate {
        override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) { events += "checkIn" }
        override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) { events += "checkOut" }
        override fun onCheckOutFailed(error: Error) { events += "checkOutFailed" }
        override fun onCheckInFailed(error: Error) { events += "checkInFailed" }
        override fun onDisplayNotification(notification: Notification) { events += "notification" }
        override fun onDidLogin() { events += "login" }
        override fun onLoginFailed(error: Error) { events += "loginFailed ${error.code}" }
        override fun onDidLogout() { events += "logout" }
    }

    private fun controller(): ControllerImpl {
        val config = ConfigurationFactory().create("demo", "demo", "http://localhost:1", emptyList())

        return ControllerImpl(config, delegate, AndroidContext(app), { TrackingControllerFactory.create(it, app) }, "log")
    }

    private fun jwt(sub: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"RS256","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString("""{"sub":"$sub","iss":"test"}""".toByteArray())

        return "$header.$payload.c2ln"
    }

    private fun trip(token: String) = CurrentTrip(
        checkInPayload = CheckIn.Payload(
            stopName = "Marienplatz",
            stopId = "de:09162:2",
            coord = listOf(Coordinate(48.1372, 11.5755)),
            adults = 1,
            children = 0
        ),
        response = CheckIn.Response(
            tripId = "trip-1",
            qrCode = "QR",
            validFrom = "2026-01-01T10:00:00Z",
            validTo = "2026-01-01T12:00:00Z"
        ),
        token = token
    )

    @Test
    fun theSameUsersNewTokenDuringATripAndAnotherUsersAfterIt() {
        val alice = jwt("alice")
        val controller = controller()
        assertNull(controller.setAccessToken(alice, 3600))
        controller.storage.currentTrip = trip(alice)

        val aliceAgain = alice.replace("c2ln", "bmV3")
        assertNull(controller.setAccessToken(aliceAgain, 3600))
        assertEquals(aliceAgain, controller.accessToken)

        controller.storage.currentTrip = null
        assertNull(controller.setAccessToken(jwt("bob"), 3600))
        assertEquals(listOf("login", "login", "login"), events)
    }

    @Test
    fun requestsWithoutOrWithAnExpiredTokenFail() {
        val controller = controller()
        val errors = mutableListOf<Int?>()

        controller.getOrderWindows { windows, error ->
            assertNull(windows)
            errors += error?.code
        }

        controller.setAccessToken(jwt("alice"), -60)
        controller.getMyTickets("2026-01-01", "2026-01-31", 0, 0) { tickets, error ->
            assertNull(tickets)
            errors += error?.code
        }

        assertEquals(listOf(ErrorCode.UserNotLoggedIn.code, ErrorCode.AccessTokenExpired.code), errors)
    }
}
