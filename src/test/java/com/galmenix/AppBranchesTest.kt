package com.galmenix

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import backend.Backend
import net.belteria.cibo.Controller
import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.notifications.AndroidNotificationHelper
import net.belteria.cibo.notifications.NotificationActionReceiver
import net.belteria.cibo.service.ForegroundService
import net.belteria.common.util.AndroidContext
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

/** The branches the jobs rest on: service restarts, notification ids and buttons without a service. */
@RunWith(RobolectricTestRunner::class)
class AppBranchesTest {
    private val printed = mutableListOf<String>()
    private val player = ScriptPlayer { printed += it }
    private val app get() = player.app
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun start() = player.start()

    @After
    fun stop() = player.stop()

    private fun serviceIntent(url: String?) = Intent(app, ForegroundService::class.java)
        .putExtra("organization", "demo").putExtra("client", "demo").apply { url?.let { putExtra("url", it) } }

    /** A start the system redelivers after it killed the service. */
    private fun redeliver(url: String?): ForegroundService {
        val service = Robolectric.buildService(ForegroundService::class.java, serviceIntent(url)).create().get()
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(serviceIntent(url), Service.START_FLAG_REDELIVERY, 1))
        player.pump()
        return service
    }

    @Test
    fun aRedeliveredServiceResumesAnOpenTripAndStopsWithoutOne() {
        val url = Backend.start(0)
        val idle = redeliver(url)
        assertTrue(shadowOf(idle).isStoppedBySelf)
        assertNull(ForegroundService.current)

        player.play("""
            CiboManager.setup("demo", "demo", "$url")
            CiboManager.setAccessToken("${AppJobsTest.TOKEN_A}", 3600)
            ${AppJobsTest.PERMISSIONS}
            ${AppJobsTest.CHECK_IN_HBF}
        """.trimIndent())
        val restarted = redeliver(url)
        assertFalse(shadowOf(restarted).isStoppedBySelf)
        assertTrue(restarted.controller!!.isCheckedIn())

        val broken = Robolectric.buildService(ForegroundService::class.java).create().get()
        assertTrue(runCatching { broken.onStartCommand(serviceIntent(null), 0, 1) }.exceptionOrNull() is IllegalArgumentException)
        assertNull(broken.controller)
    }

    @Test
    fun notificationsOfTwoControllersKeepTheirOwnIdsAndButtons() {
        player.play("app background")
        val helpers = List(2) { AndroidNotificationHelper(AndroidContext(app), Configuration.NotificationConfiguration(true), emptyList<Controller.Delegate>()) }
        val remind = Notification.create(NotificationCode.RemindToCheckOut, false, null)
        helpers.forEach { it.displayNotification(remind) }
        assertEquals(2, notifications.size)
        val messageIds = notifications.map { n ->
            shadowOf(n.actions.single { it.title == "Check out" }.actionIntent).savedIntent.getIntExtra("MESSAGE_ID", -1)
        }
        assertEquals(2, messageIds.toSet().size)

        // No service runs the trip: the button does nothing and its notification stays.
        val button = shadowOf(notifications.first().actions.single { it.title == "Check out" }.actionIntent).savedIntent
        NotificationActionReceiver().onReceive(app, button)
        assertEquals(2, notifications.size)
    }
}
