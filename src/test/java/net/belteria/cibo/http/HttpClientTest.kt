package net.belteria.cibo.http

import backend.Backend
import kotlinx.coroutines.runBlocking
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.factory.Demo
import net.belteria.cibo.http.models.CheckIn
import net.belteria.cibo.http.models.CheckInConfirmed
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.util.ErrorException
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {

    private lateinit var baseUrl: String

    // A JWT whose subject is alice; the signature is not checked
    private val token = listOf("""{"alg":"none"}""", """{"sub":"alice"}""", "sig")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    private val marienplatz = Coordinate(48.13725, 11.57542)

    private val checkInPayload = CheckIn.Payload(
        stopName = "Marienplatz", stopId = "de:09162:2", coord = listOf(marienplatz), adults = 1, children = 0
    )

    @Before
    fun startBackend() {
        baseUrl = Backend.start()
    }

    @After
    fun stopBackend() {
        Backend.stop()
    }

    private fun client(url: String = baseUrl) =
        HttpClient(Demo.create("demo", "demo", url, emptyList()), AndroidContext(RuntimeEnvironment.getApplication()))

    private fun <T> Result<T>.error(): Error = (exceptionOrNull() as ErrorException).error

    @Test
    fun anErrorInTheBodyGivesItsMessageIdAndTextButAnUnconfirmedCheckInPasses() = runBlocking {
        val client = client()
        val error = client.confirmCheckIn(CheckInConfirmed.Payload("no-such-trip"), token).error()

        assertEquals(ErrorCode.NoActiveCheckIn.code, error.code)
        assertEquals(I18n.get(ErrorCode.NoActiveCheckIn, ErrorLocation.CheckIn, ErrorCode.NoActiveCheckIn.code), error.message)

        // A second check-in before the confirmation carries ActiveCheckInWithoutConfirmation and the open ticket
        val first = client.checkIn(checkInPayload, token).getOrThrow()
        assertEquals(first.tripId, client.checkIn(checkInPayload, token).getOrThrow().tripId)
    }

    @Test
    fun failedRequestsGiveTheirErrorCodes() = runBlocking {
        val unauthorized = client().getEntitlement("").error()
        assertEquals(ErrorCode.Unauthorized.code, unauthorized.code)
        assertEquals(401, unauthorized.cause?.code)

        // The base URL turns the entitlement request into one for the plain-text host info
        val malformed = client("$baseUrl/ServiceHost/Info?path=").getEntitlement(token).error()
        assertEquals(ErrorCode.InvalidResponse.code, malformed.code)

        Backend.stop()
        val noServer = client().checkIn(checkInPayload, token).error()
        assertEquals(ErrorCode.NoInternetConnection.code, noServer.code)
    }
}
