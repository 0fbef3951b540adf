/*
 * Robolectric tests that drive the app through a ScriptPlayer and a local Backend, checking
 * ForegroundService restarts and failed starts, notification ids and buttons, and failed cancel
 * and check-out requests. The player is started before each test and stopped after it. Tests call
 * pump after actions that post work and before asserting on the results.
 */
package com.galmenix

import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import backend.Backend
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.ControllerImpl
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.notifications.AndroidNotificationHelper
import net.belteria.cibo.notifications.NotificationActionReceiver
import net.belteria.cibo.service.ForegroundService
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.ScriptPlayer

/**
 * The branches the jobs rest on: service restarts and failed starts, notification ids and buttons
 * without a service, a failed cancel and a failed forced check-out.
 */
@RunWith(RobolectricTestRunner::class)
class AppBranchesTest {
    /**
     * Collects each line the player prints.
     */
    private val printed = mutableListOf<String>()
    private val player = ScriptPlayer { printed += it }
    private val app get() = player.app
    /**
     * Reads the posted notifications through Robolectric's shadow NotificationManager, so each
     * read reflects what is posted at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun start() = player.start()

    @After
    fun stop() = player.stop()

    /**
     * A null url leaves the "url" extra out, which is the broken start that the first test checks
     * at its end.
     */
    private fun serviceIntent(url: String?) = Intent(app, ForegroundService::class.java)
        .putExtra("organization", "demo").putExtra("client", "demo").apply { url?.let { putExtra("url", it) } }

    /** A start the system redelivers after it killed the service. */
    private fun redeliver(url: String?): ForegroundService {
        val service = Robolectric.buildService(ForegroundService::class.java, serviceIntent(url)).create().get()
        // Answering START_REDELIVER_INTENT makes the system hand the intent back after a kill, and
        // START_FLAG_REDELIVERY with start id 1 imitates such a restart.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(serviceIntent(url), Service.START_FLAG_REDELIVERY, 1))
        player.pump()
        return service
    }

    @Test
    fun aRedeliveredServiceResumesAnOpenTripAndStopsWithoutOne() {
        val url = Backend.start(0)
        // Before any check-in there is no open trip, so the redelivered service stops itself and
        // ForegroundService.current is cleared.
        val idle = redeliver(url)
        assertTrue(shadowOf(idle).isStoppedBySelf)
        assertNull(ForegroundService.current)

        player.play("""
            CiboManager.setup("demo", "demo", "$url")
            CiboManager.setAccessToken("${AppJobsTest.TOKEN_A}", 3600)
            ${AppJobsTest.PERMISSIONS}
            ${AppJobsTest.CHECK_IN_HBF}
        """.trimIndent())
        // After the scripted setup, token and check-in, the same redelivery finds an open trip, so
        // the service keeps running and its controller reports checked in.
        val restarted = redeliver(url)
        assertFalse(shadowOf(restarted).isStoppedBySelf)
        assertTrue(restarted.controller!!.isCheckedIn())

        // Started with an intent that has no "url", onStartCommand throws IllegalArgumentException
        // and no controller is created.
        val broken = Robolectric.buildService(ForegroundService::class.java).create().get()
        assertTrue(runCatching { broken.onStartCommand(serviceIntent(null), 0, 1) }.exceptionOrNull() is IllegalArgumentException)
        assertNull(broken.controller)
    }

    @Test
    fun notificationsOfTwoControllersKeepTheirOwnIdsAndButtons() {
        player.play("app background")
        // Two separate helpers with notifications enabled and no delegates each post the same
        // RemindToCheckOut notification.
        val helpers = List(2) { AndroidNotificationHelper(AndroidContext(app), Configuration.NotificationConfiguration(true), emptyList<Controller.Delegate>()) }
        val remind = Notification.create(NotificationCode.RemindToCheckOut, false, null)
        helpers.forEach { it.displayNotification(remind) }
        assertEquals(2, notifications.size)
        // Every "Check out" button carries a MESSAGE_ID extra, where -1 would mean the extra is
        // missing. Two distinct ids show that the helpers keep separate notifications.
        val messageIds = notifications.map { n ->
            shadowOf(n.actions.single { it.title == "Check out" }.actionIntent).savedIntent.getIntExtra("MESSAGE_ID", -1)
        }
        assertEquals(2, messageIds.toSet().size)

        // No service runs the trip: the button does nothing and its notification stays.
        val button = shadowOf(notifications.first().actions.single { it.title == "Check out" }.actionIntent).savedIntent
        NotificationActionReceiver().onReceive(app, button)
        assertEquals(2, notifications.size)
    }

    @Test
    fun aCheckInWhoseServiceCannotStartFails() {
        // This context throws from startForegroundService, as the system does when a foreground
        // start is not allowed.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName =
                throw IllegalStateException("foreground service start not allowed")
        }
        var failure: Error? = null
        val delegate = object : Controller.Delegate {
            override fun onCheckInFailed(error: Error) { failure = error }
            override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {}
            override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {}
            override fun onCheckOutFailed(error: Error) {}
            override fun onDisplayNotification(notification: Notification) {}
            override fun onDidLogin() {}
            override fun onLoginFailed(error: Error) {}
            override fun onDidLogout() {}
        }
        player.play(AppJobsTest.PERMISSIONS)
        // The controller uses the refusing context, so starting the service for the check-in
        // fails, and the delegate must receive an InternalError.
        val controller = ControllerFactory.create("demo", "demo", "http://localhost:1", refusing, delegate)!!

        controller.checkIn(CheckInData(Stop("München Hbf", "de:09162:6", lat = 48.1404, lon = 11.55987), 1, 0, 0, 0, false, null, null))
        player.pump()

        assertEquals(ErrorCode.InternalError.code, failure?.code)
    }

    @Test
    fun aFailedCancelLeavesTheTripWatchedAndAFailedForcedCheckOutKeepsItsDetectedTime() {
        player.play("${AppJobsTest.START}\n${AppJobsTest.CHECK_IN_HBF}")
        val controller = ForegroundService.current!!.controller as ControllerImpl
        // With the backend stopped, the cancel request fails and the trip stays checked in and
        // watched.
        Backend.stop()
        player.play("CiboManager.cancelCheckIn()")

        // A fix outside the area of validity, ten minutes old.
        val left = DateTime().minus(600)
        // A gps LocationUpdate at 53.55, 9.99 with accuracy 10, dated 600 seconds back, starts the
        // forced check-out, which also fails without the backend.
        controller.onUpdate(Event(Event.Action.LocationUpdate, datetime = left, location = Event.Location(wgs84 = Coordinate(53.55, 9.99), accuracy = 10, source = "gps")))
        player.pump()

        // The pending check-out keeps the time of the fix that detected the exit, not the time of
        // the attempt, compared within 0.001 seconds.
        assertEquals(left.secondsSince1970, controller.getCurrentTicket()!!.pendingCheckOut!!.dateTime.secondsSince1970, 0.001)
        // Stops the service that is still running the trip.
        ForegroundService.current!!.stop()
    }
}
