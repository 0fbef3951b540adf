package net.belteria.cibo.notifications

import net.belteria.cibo.Notification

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
