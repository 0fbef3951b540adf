package net.belteria.cibo

import java.util.Locale
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TicketAndErrorTest {

    private val locale = Locale.getDefault()

    @After
    fun restore() {
        Locale.setDefault(locale)
        I18n.setupWithSource(I18nDefaultImpl())
    }

    @Test
    fun ticketIsValidOnTheServersClock() {
        val ticket = Ticket(
            qrCode = "QR",
            qrCodeImage = null,
            tripId = "trip-1",
            validFrom = ISO8601Formatter.format(DateTime().minus(600)),
            validTo = ISO8601Formatter.format(DateTime().plus(600)),
            dob = null,
            holder = null,
            gender = null,
            tariffScopeArea = null,
            tariffScope = emptyList()
        )

        assertTrue(ticket.isValid(null))
        assertTrue(ticket.isValid(300))
        // The server's clock is 15 minutes ahead of or behind the device's.
        assertFalse(ticket.isValid(900))
        assertFalse(ticket.isValid(-900))
    }

    @Test
    fun errorMessageComesFromI18n() {
        Locale.setDefault(Locale.ENGLISH)
        assertEquals(
            "You are not near a stop. To check in, please proceed to the starting stop.",
            Error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn).message
        )
        // No text for this location: the plain one.
        assertEquals("Your request has failed. Please try again.", Error(ErrorCode.RequestFailed, ErrorLocation.CheckOut).message)

        Locale.setDefault(Locale.GERMANY)
        assertEquals("Bitte melden Sie sich an.", Error(ErrorCode.UserNotLoggedIn).message)

        // The configured source comes first, the default texts stand behind it.
        I18n.setupWithSource(object : I18nSource {
            override val translations = mapOf("de" to mapOf(Keys.error(ErrorCode.UserNotLoggedIn) to "Anmelden!"))
        })
        assertEquals("Anmelden!", Error(ErrorCode.UserNotLoggedIn).message)
        assertEquals("Kein Bezahlverfahren hinterlegt.", Error(ErrorCode.NoPaymentProviderAvailable).message)
    }
}
