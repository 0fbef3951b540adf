/*
 * Supplies the default content of the foreground service's ongoing notification, held in a
 * reassignable top-level variable. One variant shows the localized service-started text. The other
 * fills the checked-in text with the ticket's valid-from time and date and the check-in stop name,
 * and makes a tap open the app. Both take a builder already prepared by the service and add icon,
 * color and the application name as the title.
 */
@file:JvmName("ServiceNotificationBuilderKt")

package net.belteria.cibo.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import kotlin.random.Random
import net.belteria.cibo.CheckInData
import net.belteria.cibo.Ticket
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.i18n.Keys
import net.belteria.cibo.notifications.Style
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601

var defaultServiceNotificationBuilder: ServiceNotificationBuilder = object : ServiceNotificationBuilder {

    private val logger = Logging.logger("ServiceNotificationBuilder")

    override fun buildServiceStartedNotification(context: Context, builder: Notification.Builder): Notification {
        logger.trace { "buildServiceStartedNotification()" }
        return builder
            .setOngoing(true)
            .setSmallIcon(Style.icon(context))
            .setColor(Style.color(context))
            .setContentTitle(applicationName(context))
            .setContentText(I18n.get(Keys.Notification.Service.STARTED))
            .build()

    }

    override fun buildUserCheckedInNotification(
        context: Context,
        checkInData: CheckInData,
        ticket: Ticket,
        builder: Notification.Builder
    ): Notification {
        logger.trace { "buildUserCheckedInNotification()" }
        // Falls back to the current time when validFrom cannot be parsed.
        val validFrom = parseIso8601(ticket.validFrom) ?: DateTime()
        return builder
            .setOngoing(true)
            .setSmallIcon(Style.icon(context))
            .setColor(Style.color(context))
            .setContentTitle(applicationName(context))
            .setContentText(
                I18n.get(Keys.Notification.Service.CHECKED_IN)
                    ?.replace("-time-", validFrom.format("HH:mm"))
                    ?.replace("-date-", validFrom.format("dd.MM.yyyy"))
                    ?.replace("-from-", checkInData.stop.name)
            )
            .apply { launchIntent(context)?.let { setContentIntent(it) } }
            .build()
    }

    @Suppress("DEPRECATION")
    private fun applicationName(context: Context): String {
        logger.trace { "applicationName()" }
        return context.applicationInfo.run {
            // labelRes is 0 when the label is not a string resource, so the literal label is used.
            if (labelRes == 0) nonLocalizedLabel.toString()
            else context.getString(labelRes)
        }
    }

    /**
     * Creates a pending intent that opens the app's launch activity, or null if there is none.
     */
    private fun launchIntent(context: Context): PendingIntent? {
        logger.trace { "launchIntent()" }
        val packageName = context.applicationInfo.packageName
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        return launchIntent?.let {
            PendingIntent.getActivity(
                context,
                Random.nextInt(),
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
