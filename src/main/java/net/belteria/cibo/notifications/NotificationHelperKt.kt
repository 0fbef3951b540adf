/*
 * Gives callers a NotificationHelper backed by the Android implementation, keeping the concrete
 * class behind the interface.
 */
@file:JvmName("NotificationHelperKt")

package net.belteria.cibo.notifications

import net.belteria.cibo.Controller
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.util.Context

internal fun NotificationHelper(
    context: Context,
    configuration: Configuration.NotificationConfiguration,
    delegates: Iterable<Controller.Delegate>
): NotificationHelper =
    AndroidNotificationHelper(
        context, configuration, delegates
    )
