/*
 * Runs the long-lived foreground service that owns the Controller. The first start command builds
 * a configuration from the url, organization and client extras, creates the controller, registers
 * a low-importance channel and promotes the service to the foreground with an ongoing
 * notification. The static current lets other components, such as the action receiver, reach the
 * instance and its controller. Later start commands return early once a controller exists, and a
 * redelivered start resumes the current trip, stopping the service if that fails. Content changes
 * go through updateServiceNotification under the same id.
 */
package net.belteria.cibo.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.configuration.factory.ConfigurationFactory
import net.belteria.common.logger.Logging

class ForegroundService : Service() {
    private val channelId = "net.belteria.cibo.service.ForegroundService"
    /**
     * Shared notification id: startForeground and updateServiceNotification both post under it, so
     * updates replace the ongoing notification.
     */
    private val notificationId = 61997
    private val logger = Logging.logger("ForegroundService")

    private val binder = LocalBinder()

    /**
     * Null until the first onStartCommand; once set, further start commands skip all setup.
     */
    var controller: Controller? = null

    inner class LocalBinder : Binder() {
        fun getService(): ForegroundService = this@ForegroundService
    }

    override fun onBind(intent: Intent): IBinder {
        logger.trace("onBind") { intent.toString() }
        return this.binder
    }

    override fun onCreate() {
        logger.trace("onCreate") { "" }
        current = this
    }

    override fun onRebind(intent: Intent) {
        logger.trace("onRebind") { "" }
        super.onRebind(intent)
        current = this
    }

    fun stop() {
        logger.trace("stop") { "" }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        current = null
    }


    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.trace("onStartCommand") { "" }
        if (controller != null) {
            logger.trace("onStartCommand") { "controller already initialized" }
            // START_REDELIVER_INTENT has the system restart the service with the last intent if it
            // is killed, which the redelivery check below relies on.
            return START_REDELIVER_INTENT
        }
        // Throws IllegalArgumentException when any of the three extras is missing, before a
        // controller exists.
        val configuration = getConfigFromIntent(intent)
        val controller = ControllerFactory.createController(configuration, this)
        this.controller = controller
        createNotificationChannel()
        val coarsePermission =
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val finePermission =
            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With both location permissions every foreground service type is requested;
                // otherwise only data sync.
                val serviceType = if (coarsePermission && finePermission) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                }
                startForeground(notificationId, createNotification(), serviceType)
            } else {
                startForeground(notificationId, createNotification())
            }
        } catch (e: Exception) {
            // A failure here is only logged; the controller stays set and the method still returns
            // normally.
            logger.error("onStartCommand") { e.toString() }
        }
        // Exact equality with START_FLAG_REDELIVERY is required, so a redelivered start that also
        // carries other flags does not resume the trip.
        if (flags == START_FLAG_REDELIVERY) {
            controller.resumeCurrentTrip { success ->
                if (!success) stop()
            }
        }
        return START_REDELIVER_INTENT
    }

    companion object {
        var current: ForegroundService? = null
    }

    @Suppress("DEPRECATION")
    private fun createNotificationChannel() {
        logger.trace("createNotificationChannel()") { "" }
        val info = this.packageManager.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA)
        val name = info.metaData?.getString("net.belteria.cibo.foregroundservice.name") ?: "CiBo ForegroundService"
        val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * When isCheckedIn is true, both check-in data and ticket are read with !!; with no controller
     * or no check-in, the service-started text is used.
     */
    private fun createNotification(): Notification {
        controller?.let {
            if (it.isCheckedIn()) {
                val checkIn = it.getCurrentCheckInData()!!
                val ticket = it.getCurrentTicket()!!
                return defaultServiceNotificationBuilder.buildUserCheckedInNotification(
                    this, checkIn, ticket, createNotificationBuilder()
                )
            }
        }
        return defaultServiceNotificationBuilder.buildServiceStartedNotification(
            this, createNotificationBuilder()
        )
    }

    private fun getConfigFromIntent(intent: Intent?): Configuration {
        val url = intent?.getStringExtra("url")
        val organization = intent?.getStringExtra("organization")
        val client = intent?.getStringExtra("client")

        if (url == null || organization == null || client == null) {
            logger.error { "Expected extras 'url', 'organization' and 'client'" }
            throw IllegalArgumentException("Expected extras 'url', 'organization' and 'client'")
        }

        return ConfigurationFactory().create(
            organization = organization,
            client = client,
            url = url,
            commonOptions = listOf(),
        )
    }

    private fun createNotificationBuilder(): Notification.Builder {
        logger.trace("createNotificationBuilder()") { "" }
        // Every notification starts from an ongoing, service-category builder on this service's
        // channel.
        return Notification.Builder(this, channelId)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
    }

    @Suppress("DEPRECATION")
    internal fun updateServiceNotification(build: (Context, Notification.Builder) -> Notification) {
        logger.trace("updateServiceNotification()") { "" }
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId, build(this, createNotificationBuilder()))
    }
}
