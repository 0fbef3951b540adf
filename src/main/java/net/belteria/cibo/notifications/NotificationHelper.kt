package net.belteria.cibo.notifications

import net.belteria.cibo.Controller
import net.belteria.cibo.Notification
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.util.Context

/**
 * Shows the SDK's notifications to the user, as a system notification or through the delegates.
 */
internal interface NotificationHelper {
    suspend fun requestPermission(): Boolean

    /**
     * With noDelegate set, the notification is always posted as a system notification, even when
     * the app is in front.
     */
    fun displayNotification(notification: Notification, noDelegate: Boolean = false)

    fun clearAllNotifications()
}

/*
 * Gives callers a NotificationHelper backed by the Android implementation, keeping the concrete
 * class behind the interface.
 */
internal fun NotificationHelper(
    context: Context,
    configuration: Configuration.NotificationConfiguration,
    delegates: Iterable<Controller.Delegate>
): NotificationHelper =
    AndroidNotificationHelper(
        context, configuration, delegates
    )
