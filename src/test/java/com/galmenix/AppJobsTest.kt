package com.galmenix

import android.app.NotificationManager
import backend.Backend
import com.facebook.react.bridge.ReactApplicationContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.ControllerImpl
import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.service.ForegroundService
import net.belteria.cibo.service.ServiceNotificationBuilder
import net.belteria.cibo.service.defaultServiceNotificationBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import start.ScriptPlayer

/**
 * One test a job, through the app as its start joins it: MainApplication and MainActivity under
 * Robolectric, CiboManager from MyAppPackage called as JavaScript would, the backend stand-in, the
 * shipped GIS data and GPS fixes fed to the location shadow.
 */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val printed = mutableListOf<String>()
    private val player = ScriptPlayer { printed += it }

    @Before
    fun start() = player.start()

    @get:Rule
    val transcript = object : TestWatcher() {
        override fun failed(e: Throwable, description: Description) = printed.forEach(::println)
    }

    @After
    fun stop() = player.stop()

    /** Plays the script and gives what it printed as JSON objects. */
    private fun play(script: String, from: Int = printed.size): List<JsonObject> {
        player.play(script.trimIndent())
        return printed.drop(from).filter { it.startsWith("{") }.map { Json.parseToJsonElement(it).jsonObject }
    }

    private fun List<JsonObject>.answers(call: String) = filter { it.text("call") == "CiboManager.$call" }
    private fun List<JsonObject>.answer(call: String) = answers(call).single()
    private fun List<JsonObject>.events(name: String) = filter { it.text("event") == name }.map { it["data"]!! }
    private fun JsonObject.text(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.content
    private fun JsonElement.at(key: String) = jsonObject[key]!!
    private fun JsonElement.text(key: String) = at(key).jsonPrimitive.content

    @Test
    fun appStartsWithItsBootThemeAndRegistersCiboManager() {
        assertTrue(player.app is MainApplication)
        assertEquals(R.style.BootTheme, ReflectionHelpers.callInstanceMethod<Int>(player.activity, "getThemeResId"))
        assertEquals(listOf("CiboManager"), player.modules.keys.toList())
        val out = play("CiboManager.isCheckedIn()")
        assertEquals("false", out.answer("isCheckedIn").text("resolve"))
    }

    @Test
    fun setupAnswersNullForAnUnknownOrganizationAndAControllerForDemo() {
        val out = play("""
            CiboManager.setup("nowhere", "demo", BACKEND)
            CiboManager.getNearbyStops()
            $PERMISSIONS
            CiboManager.setup("demo", "demo", BACKEND)
            gps $HBF
            CiboManager.getNearbyStops()
        """)
        val (unknown, demo) = out.answers("getNearbyStops")
        assertEquals("Cibo Controller is undefined. Cannot get nearby stops", unknown.text("reject"))
        assertEquals("de:09162:6", demo.at("resolve").jsonArray[0].text("globalId"))
    }

    @Test
    fun loginLogoutAndAnotherUsersTokenRefusedDuringATrip() {
        val out = play("""
            $START
            CiboManager.getAccessToken()
            $CHECK_IN_HBF
            CiboManager.setAccessToken("$TOKEN_B", 3600)
            CiboManager.getAccessToken()
            CiboManager.deleteAccessToken()
            CiboManager.getAccessToken()
        """)
        assertEquals(1, out.events("onDidLogin").size)
        assertTrue(out.events("onLoginFailed").single().text("code").toInt() != 0)
        assertEquals(listOf(TOKEN_A, TOKEN_A), out.answers("getAccessToken").take(2).map { it.text("resolve") })
        assertEquals("No access token found", out.answers("getAccessToken")[2].text("reject"))
        assertEquals(1, out.events("onDidLogout").size)
    }

    @Test
    fun nearbyStopsNeedPermissionAndLocationAndListStopsWithin500m() {
        val out = play("""
            CiboManager.setup("demo", "demo", BACKEND)
            gps 48.13980 11.56300
            CiboManager.getNearbyStops()
            permission deny
            $PERMISSIONS
            wait 2
            gps 48.13980 11.56300
            CiboManager.getNearbyStops()
            location off
            CiboManager.getNearbyStops()
        """)
        val (noPermission, found, locationOff) = out.answers("getNearbyStops")
        assertNotNull(noPermission.text("reject"))
        assertNotNull(locationOff.text("reject"))
        val stops = found.at("resolve").jsonArray
        assertEquals(listOf("de:09162:6", "de:09162:1"), stops.map { it.text("globalId") })
        assertEquals(listOf("München Hbf", "Karlsplatz (Stachus)"), stops.map { it.text("name") })
        val distances = stops.map { it.at("distance").jsonPrimitive.double }
        assertTrue(distances.toString(), distances[0] < distances[1] && distances[1] < 500)
    }

    @Test
    fun checkInStartsTheServiceAndNamesTheStopInItsNotification() {
        val out = play("""
            $START
            gps $HBF
            CiboManager.checkIn("de:09162:999", 1, 0, 0, false)
            CiboManager.checkIn("de:09162:6", 2, 1, 1, false)
        """)
        val (unknown, known) = out.answers("checkIn")
        assertEquals("Could not check in, stop with ID: de:09162:999 not found", unknown.text("reject"))
        assertEquals(JsonNull, known["resolve"])
        val ticket = out.events("onDidCheckIn").single()
        assertTrue(ticket.text("qrCode").isNotEmpty())
        assertNotNull(ForegroundService.current?.controller)
        val texts = out.filter { it.text("device") == "notification" }.map { it.text("text") }
        assertTrue(texts.toString(), texts.last()!!.endsWith("from München Hbf"))
    }

    @Test
    fun currentCheckInDataAndCheckedInStateFollowTheTrip() {
        val out = play("""
            $START
            CiboManager.getCurrentCheckInData()
            gps $HBF
            CiboManager.checkIn("de:09162:6", 2, 0, 0, true)
            CiboManager.getCurrentCheckInData()
            CiboManager.isCheckedIn()
        """)
        val (before, during) = out.answers("getCurrentCheckInData")
        assertEquals(JsonNull, before["resolve"])
        val data = during.at("resolve")
        assertEquals(out.events("onDidCheckIn").single().text("qrCode"), data.text("barcode"))
        assertEquals("München Hbf", data.at("stop").text("name"))
        assertTrue(data.at("firstClass").jsonPrimitive.boolean)
        assertEquals("true", out.answer("isCheckedIn").text("resolve"))
    }

    @Test
    fun twoTripsCheckOutWithPricesAndStopTheService() {
        val out = play("""
            $START
            CiboManager.checkOut("de:09162:2")
            $CHECK_IN_HBF
            ${checkOut("de:09162:2", MARIENPLATZ)}
            wait 2
            gps $MARIENPLATZ
            CiboManager.checkIn("de:09162:2", 1, 0, 0, false)
            ${checkOut("de:09162:3", ODEONSPLATZ)}
            CiboManager.isCheckedIn()
        """)
        val checkOuts = out.events("onDidCheckOut")
        assertEquals(listOf("München Hbf", "Marienplatz"), checkOuts.map { it.at("origin").text("name") })
        assertEquals(listOf("Marienplatz", "Odeonsplatz"), checkOuts.map { it.at("destination").text("name") })
        assertTrue(checkOuts.all { it.at("price").jsonPrimitive.double > 0 && !it.at("isForcedCheckOut").jsonPrimitive.boolean })
        assertEquals("false", out.answer("isCheckedIn").text("resolve"))
        assertNull(ForegroundService.current)
    }

    @Test
    fun cancelledCheckInLeavesNoTripAndNoTicket() {
        val out = play("""
            CiboManager.cancelCheckIn()
            $START
            $CHECK_IN_HBF
            CiboManager.cancelCheckIn()
            CiboManager.isCheckedIn()
            CiboManager.getMyTickets("2000-01-01", "2100-01-01")
        """)
        val (noSetup, cancelled) = out.answers("cancelCheckIn")
        assertEquals("Cibo Controller is undefined. Cannot cancel current trip.", noSetup.text("reject"))
        assertEquals(JsonNull, cancelled["resolve"])
        assertNull(ForegroundService.current)
        assertEquals("false", out.answer("isCheckedIn").text("resolve"))
        assertEquals(0, out.answer("getMyTickets").at("resolve").jsonArray.size)
    }

    @Test
    fun resumeCurrentTripAnswersWhetherATripGoesOn() {
        val out = play("""
            CiboManager.resumeCurrentTrip()
            $START
            CiboManager.resumeCurrentTrip()
            $CHECK_IN_HBF
            CiboManager.resumeCurrentTrip()
        """)
        val (noSetup, noTrip, trip) = out.answers("resumeCurrentTrip")
        assertEquals("Cibo Controller is undefined. Cannot resume current trip.", noSetup.text("reject"))
        assertEquals("false", noTrip.text("resolve"))
        assertEquals("true", trip.text("resolve"))
        assertTrue(ForegroundService.current!!.controller!!.isCheckedIn())
    }

    @Test
    fun myTicketsListsTheTripAndNeedsALogin() {
        val out = play("""
            $START
            $CHECK_IN_HBF
            ${checkOut("de:09162:1", KARLSPLATZ)}
            CiboManager.getMyTickets("2000-01-01", "2100-01-01")
            CiboManager.deleteAccessToken()
            CiboManager.getMyTickets("2000-01-01", "2100-01-01")
        """)
        val (listed, loggedOut) = out.answers("getMyTickets")
        val tickets = listed.at("resolve").jsonArray
        assertEquals(listOf("München Hbf"), tickets.map { it.text("origin") })
        assertEquals(out.events("onDidCheckOut").map { it.text("tripId") }, tickets.map { it.text("tripId") })
        assertNotNull(loggedOut.text("reject"))
    }

    @Test
    fun fixesDuringATripReachTheBackendAsTrackingBundles() {
        val out = play("""
            $START
            $CHECK_IN_HBF
            wait 2
            gps 48.14000 11.56150
            wait 2
            gps 48.13960 11.56350
            ${checkOut("de:09162:1", KARLSPLATZ)}
        """)
        val tripId = out.events("onDidCheckOut").single().text("tripId")
        assertTrue(Backend.bundleCount(tripId) > 0)
    }

    @Test
    fun leavingTheAreaOfValidityForcesACheckOut() {
        val out = play("""
            $START
            $CHECK_IN_HBF
            wait 2
            gps 53.55000 9.99000
            wait 2
            gps 53.55010 9.99010
            wait 5
        """)
        assertTrue(out.events("onDidCheckOut").single().at("isForcedCheckOut").jsonPrimitive.boolean)
        assertTrue(out.events("onDisplayNotification").any { it.at("isForcedCheckOut").jsonPrimitive.boolean })
    }

    @Test
    fun notificationsGoToJavaScriptInFrontAndTheirButtonsCheckOutInTheBackground() {
        play("$START\n$CHECK_IN_HBF")
        val controller = ForegroundService.current!!.controller as ControllerImpl
        val remind = Notification.create(NotificationCode.RemindToCheckOut, false, null)
        var mark = printed.size
        controller.getNotificationHelper().displayNotification(remind)
        val front = play("wait 1", mark)
        assertEquals(listOf("Continue", "Check out"), front.events("onDisplayNotification").single().at("actions").jsonArray.map { it.text("title") })
        play("app background")
        mark = printed.size
        controller.getNotificationHelper().displayNotification(remind)
        val back = play("wait 1\npress Check out", mark)
        assertEquals(listOf("Continue", "Check out"), back.first { it.text("device") == "notification" }["actions"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals("München Hbf", back.events("onDidCheckOut").single().at("destination").text("name"))
        val posted = shadowOf(player.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.none { it.actions?.isNotEmpty() == true })
    }

    @Test
    fun permissionDialogsAnswerTheWaitingCaller() {
        val out = play("""
            CiboManager.setup("demo", "demo", BACKEND)
            CiboManager.setAccessToken("$TOKEN_A", 3600)
            grant ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION
            gps $HBF
            CiboManager.getNearbyStops()
            permission grant
            CiboManager.checkIn("de:09162:6", 1, 0, 0, false)
            permission deny
        """)
        val dialogs = out.filter { it.text("device") == "permission dialog" }.map { it["permissions"]!!.jsonArray.map { p -> p.jsonPrimitive.content } }
        assertTrue(dialogs.toString(), "android.permission.BLUETOOTH_SCAN" in dialogs[0])
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), dialogs[1])
        assertEquals("de:09162:6", out.answer("getNearbyStops").at("resolve").jsonArray[0].text("globalId"))
        // The check-in goes on without the notification permission.
        assertEquals(1, out.events("onDidCheckIn").size)
    }

    @Test
    fun logFilesPerDayAndAServiceNotificationBuilderOfTheApp() {
        val original = defaultServiceNotificationBuilder
        ControllerFactory.setServiceNotificationBuilder(object : ServiceNotificationBuilder by original {
            override fun buildUserCheckedInNotification(
                context: android.content.Context, checkInData: net.belteria.cibo.CheckInData,
                ticket: net.belteria.cibo.Ticket, builder: android.app.Notification.Builder
            ) = builder.setSmallIcon(1).setContentText("Riding from ${checkInData.stop.name}").build()
        })
        try {
            val out = play("$START\n$CHECK_IN_HBF")
            assertEquals("Riding from München Hbf", out.last { it.text("device") == "notification" }.text("text"))
        } finally {
            ControllerFactory.setServiceNotificationBuilder(original)
        }
        val paths = ControllerFactory.getLogFilePaths(ReactApplicationContext(player.app))
        assertTrue(paths.toString(), paths.isNotEmpty() && paths.all { Regex(".*/cibo_\\d{4}-\\d\\d-\\d\\d\\.txt").matches(it) })
        assertTrue(java.io.File(paths.first()).length() > 0)
    }

    companion object {
        const val TOKEN_A = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJzdWIiOiJhbm5hLW1haWVyIiwibmFtZSI6IkFubmEgTWFpZXIiLCJpYXQiOjE3OTcwMDAwMDB9.c2lnbmF0dXJl"
        const val TOKEN_B = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJzdWIiOiJiZW4taHViZXIiLCJpYXQiOjE3OTcwMDAwMDB9.c2lnbmF0dXJl"
        const val HBF = "48.14040 11.55987"
        const val KARLSPLATZ = "48.13906 11.56560"
        const val MARIENPLATZ = "48.13716 11.57549"
        const val ODEONSPLATZ = "48.14261 11.57760"
        const val PERMISSIONS = "grant ACCESS_FINE_LOCATION ACCESS_COARSE_LOCATION BLUETOOTH_SCAN BLUETOOTH_CONNECT POST_NOTIFICATIONS"
        const val START = "CiboManager.setup(\"demo\", \"demo\", BACKEND)\nCiboManager.setAccessToken(\"$TOKEN_A\", 3600)\n$PERMISSIONS"
        const val CHECK_IN_HBF = "gps $HBF\nCiboManager.checkIn(\"de:09162:6\", 1, 0, 0, false)"

        fun checkOut(stopId: String, at: String) = "wait 2\ngps $at\nCiboManager.checkOut(\"$stopId\")"
    }
}
