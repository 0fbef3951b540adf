@file:JvmName("ServiceNotificationBuilders")

package net.belteria.cibo.service

import android.app.Notification
import android.content.Context
import net.belteria.cibo.CheckInData
import net.belteria.cibo.Ticket

/**
 * Builds the ongoing notification of the foreground service from a builder the service has already
 * set up (channel, category, ongoing). An app can supply its own through
 * ControllerFactory.setServiceNotificationBuilder.
 */
interface ServiceNotificationBuilder {
    fun buildServiceStartedNotification(context: Context, builder: Notification.Builder): Notification

    fun buildUserCheckedInNotification(
        context: Context,
        checkInData: CheckInData,
        ticket: Ticket,
        builder: Notification.Builder
    ): Notification
}

/**
 * Replaces the builder used for every later service notification.
 */
fun setDefaultServiceNotificationBuilder(builder: ServiceNotificationBuilder) {
    defaultServiceNotificationBuilder = builder
}
