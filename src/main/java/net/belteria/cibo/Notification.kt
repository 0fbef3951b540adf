package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.i18n.Keys
import net.belteria.common.util.DateTime

/**
 * A message for the user, shown by the notification helper. [code] is a [NotificationCode]'s code;
 * a forced check-out notification tells that the SDK checks out by itself.
 */
@Serializable
data class Notification(
    val code: Int,
    val text: String,
    val isForcedCheckOut: Boolean,
    val stop: Stop?,
    val maxDuration: Int,
    val currentDuration: Int,
    val actions: List<Action>?
) {
    fun toJson(): String = json.encodeToString(serializer(), this)

    /**
     * A button of a notification; [code] comes back in
     * [Controller.handleNotificationAction].
     */
    @Serializable
    data class Action(val title: String, val code: Int) {
        fun toJson(): String = json.encodeToString(serializer(), this)

        companion object {
            val close: Action
                get() = Action(I18n.get(Keys.Notification.Action.CLOSE).orEmpty(), 0)

            val continueJourney: Action
                get() = Action(I18n.get(Keys.Notification.Action.CONTINUE_JOURNEY).orEmpty(), 1)

            val checkOut: Action
                get() = Action(I18n.get(Keys.Notification.Action.CHECKOUT).orEmpty(), 2)

            fun fromJson(str: String): Action? = try {
                json.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }

    companion object {
        /**
         * The notifications whose text tells that the user is checked out now.
         */
        private val forcedCheckOutCodes = setOf(
            NotificationCode.DetectedMockLocation,
            NotificationCode.ExitVehicleNoTransitStationBeOut,
            NotificationCode.LeftValidTrafficNetwork,
            NotificationCode.MaxStopStayDurationExceeded,
            NotificationCode.MaxTravelTimeExceeded,
            NotificationCode.MissingLocationPermission,
            NotificationCode.StoppedUsingPublicTransportBeOut
        )

        /**
         * The notifications whose text asks whether to continue the journey.
         */
        private val continueQuestionCodes = setOf(
            NotificationCode.RemindToCheckOut,
            NotificationCode.MaxStopStayDurationExceededWarning
        )

        /**
         * Builds the notification with its text from I18n, the placeholders filled: %Stop% with
         * [customTransitName] or the stop's name, %Date% and %Time% with [date] (now if null), the
         * durations in minutes. [isAutoTransit] is kept for the callers; the text does not depend
         * on it.
         */
        fun create(
            notificationCode: NotificationCode,
            isAutoTransit: Boolean,
            stop: Stop?,
            date: DateTime? = null,
            customTransitName: String? = null,
            maxDuration: Int = 0,
            currentDuration: Int = 0
        ): Notification {
            val dateTime = date ?: DateTime()

            val text = I18n.get(Keys.notification(notificationCode)).orEmpty()
                .replace(Keys.STOP_KEY, customTransitName ?: stop?.name.orEmpty())
                .replace(Keys.DATE_KEY, dateTime.date())
                .replace(Keys.TIME_KEY, dateTime.time())
                .replace(Keys.MAX_DURATION_KEY, maxDuration.toString())
                .replace(Keys.CURRENT_DURATION_KEY, currentDuration.toString())
                .replace(Keys.REMAINING_DURATION_KEY, (maxDuration - currentDuration).toString())

            val actions = if (notificationCode in continueQuestionCodes) {
                listOf(Action.continueJourney, Action.checkOut)
            } else {
                listOf(Action.close)
            }

            return Notification(
                code = notificationCode.code,
                text = text,
                isForcedCheckOut = notificationCode in forcedCheckOutCodes,
                stop = stop,
                maxDuration = maxDuration,
                currentDuration = currentDuration,
                actions = actions
            )
        }

        fun fromJson(str: String): Notification? = try {
            json.decodeFromString(serializer(), str)
        } catch (e: Throwable) {
            null
        }
    }
}
