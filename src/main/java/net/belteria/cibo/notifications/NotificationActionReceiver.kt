/*
 * Handles taps on notification action buttons. It reads the notification and action back from
 * their JSON extras, passes both codes to the running ForegroundService's controller, then cancels
 * the notification by the id in the intent; missing extras or no controller are logged and the
 * notification stays.
 */
package net.belteria.cibo.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.belteria.cibo.Notification
import net.belteria.cibo.service.ForegroundService
import net.belteria.common.logger.Logging

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val logger by lazy { Logging.logger("NotificationActionReceiver") }
        if (intent != null && context != null) {
            // Defaults to -1 when the extra is absent.
            val messageId = intent.getIntExtra("MESSAGE_ID", -1)
            val notification = intent.getStringExtra("NOTIFICATION")?.let { json ->
                Notification.fromJson(json)
            }
            val action = intent.getStringExtra("ACTION")?.let { json ->
                Notification.Action.fromJson(json)
            }
            if (notification != null && action != null) {
                // ForegroundService sets current in onCreate and onRebind and clears it in stop,
                // so it is null when no service instance is registered.
                val controller = ForegroundService.current?.controller
                if (controller == null) {
                    logger.error { "Controller is null" }
                    return
                }
                controller.handleNotificationAction(notification.code, action.code)
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(messageId)
            } else {
                logger.error { "Missing values 'NOTIFICATION' and 'ACTION'" }
            }
        }
    }
}
