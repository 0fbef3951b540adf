/*
 * Holds the string keys for localized text lookups: placeholder tokens wrapped in percent signs,
 * keys built from notification and error code names, and fixed keys for service notification texts
 * and action labels; nothing here holds state.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode

object Keys {
    const val MAX_DURATION_KEY = "%MaxDuration%"
    const val REMAINING_DURATION_KEY = "%RemainingDuration%"
    const val CURRENT_DURATION_KEY = "%CurrentDuration%"
    const val DATE_KEY = "%Date%"
    const val TIME_KEY = "%Time%"
    const val STOP_KEY = "%Stop%"

    /**
     * The key is built from the enum constant's name, so a code named X gives "Notification_X",
     * and renaming a constant changes its key.
     */
    fun notification(code: NotificationCode) = "Notification_${code.name}"

    /**
     * Error keys are "Error_<code>", or "Error_<code>_<location>" when a location is given.
     */
    fun error(code: ErrorCode, location: ErrorLocation? = null) = if (location == null) {
        "Error_${code.name}"
    } else {
        "Error_${code.name}_${location.name}"
    }

    object Notification {

        object Service {
            const val STARTED = "Notification.Service.Started"
            const val CHECKED_IN = "Notification.Service.CheckedIn"
        }

        object Action {
            const val CHECKOUT = "Notification.Action.CheckOut"
            const val CONTINUE_JOURNEY = "Notification.Action.Continue"
            const val CLOSE = "Notification.Action.Close"
        }
    }

}
