/*
 * Shows app notifications on Android, or hands them to the registered delegates when the process
 * is in the foreground or visible. Construction registers a notification channel named from
 * manifest meta-data, with a fixed fallback name. A posted notification opens the app's launch
 * activity with the notification as JSON in an extra, and may add action buttons that broadcast to
 * NotificationActionReceiver with the notification id, so the receiver can cancel it. Two counters
 * give every PendingIntent its own request code and every notification its own id.
 */
package net.belteria.cibo.notifications

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import net.belteria.cibo.Controller
import net.belteria.cibo.Notification
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.util.Context
import net.belteria.common.util.getCtx

internal class AndroidNotificationHelper(
    context: Context,
    private val configuration: Configuration.NotificationConfiguration,
    private val delegates: Iterable<Controller.Delegate>
) : NotificationHelper {
    private val channelID = "net.belteria.cibo.notifications"
    private val ctx = context.getCtx()
    private val manager = ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
    // Kept per process: the app's and the service's controllers each have a helper, and their
    // notifications must not share ids or request codes.
    private companion object {
        /**
         * Incremented before each PendingIntent is made, so every content and action intent gets a
         * distinct request code and is not matched to an earlier PendingIntent.
         */
        var pendingIntentId = 0
        /**
         * Id for the next posted notification; action intents carry it so the receiver cancels that
         * notification, and it advances only after notify.
         */
        var messageId = 0
    }

    init {
        // create notification channel
        val appInfo = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        val notificationChannelName = appInfo.metaData?.getString("net.belteria.cibo.notification.channel.name")
            ?: "CiBo Notifications"
        val channel = NotificationChannel(channelID, notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT)
        manager.createNotificationChannel(channel)
    }

    @Suppress("DEPRECATION")
    private fun applicationName(context: android.content.Context): String =
        context.applicationInfo.run {
            // labelRes is 0 when the label is not a string resource, so the literal label is used
            // instead.
            if (labelRes == 0) nonLocalizedLabel.toString()
            else context.getString(labelRes)
        }

    override suspend fun requestPermission(): Boolean {
        // Always reports granted; no runtime request is made here.
        return true
    }

    @Suppress("DEPRECATION")
    override fun displayNotification(notification: Notification, noDelegate: Boolean) {
        // Unless noDelegate is set, a foreground or visible app only gets delegate callbacks: no
        // system notification is posted and neither counter advances.
        if (!noDelegate && isInForeground()) {
            delegates.forEach { it.onDisplayNotification(notification) }
            return
        }
        val info = ctx.applicationInfo
        val pm = ctx.packageManager
        val pkgName = info.packageName
        pendingIntentId += 1
        val intent =
            pm.getLaunchIntentForPackage(pkgName)!!.component!!.className.let { name -> Intent(ctx, Class.forName(name)) }
        intent.putExtra("IS_CIBO_NOTIFICATION", true)
        intent.putExtra("NOTIFICATION", notification.toJson())
        val pendingIntent = PendingIntent.getActivity(
            ctx, pendingIntentId, intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(ctx, channelID).apply {
            setContentIntent(pendingIntent)
            setAutoCancel(true)
            setContentTitle(applicationName(ctx))
            setContentText(notification.text)
            setStyle(NotificationCompat.BigTextStyle().bigText(notification.text))
            setSmallIcon(Style.icon(ctx))
            setColor(Style.color(ctx))
            setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        }
        if (configuration.showActions) {
            notification.actions?.forEach { action ->
                if (action != net.belteria.cibo.Notification.Action.close) {
                    pendingIntentId += 1
                    val actionIntent = Intent(ctx, NotificationActionReceiver::class.java)
                    actionIntent.putExtra("NOTIFICATION", notification.toJson())
                    actionIntent.putExtra("ACTION", action.toJson())
                    actionIntent.putExtra("CODE", action.code)
                    actionIntent.putExtra("MESSAGE_ID", messageId)
                    val actionPendingIntent = PendingIntent.getBroadcast(
                        ctx, pendingIntentId, actionIntent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                    )
                    builder.addAction(ctx.applicationInfo.icon, action.title, actionPendingIntent)
                }
            }
        }
        manager.notify(messageId, builder.build())
        messageId += 1
    }

    override fun clearAllNotifications() {
        manager.cancelAll()
    }

    private fun isInForeground(): Boolean {
        // getMyMemoryState fills the passed object with this process's importance; foreground and
        // visible both count as in foreground.
        val memoryInfo = RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(memoryInfo)
        return (memoryInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || memoryInfo.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE)
    }

}
