@file:JvmName("TimerImplKt")

package net.belteria.common.util.concurrent

import java.util.Timer
import kotlin.concurrent.timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

private class AndroidTimerImpl(name: String?, delay: Double, action: () -> Boolean) : TimerImpl {

    /**
     * Seconds to milliseconds, so a delay of 1.5 gives 1500 ms.
     */
    private val delayMS = (delay * 1000).toLong()

    /**
     * The same value is the first delay and the period, which is at least 1 ms. The timer thread
     * is not a daemon, so it runs until cancelled.
     */
    private val timer: Timer = timer(name, false, delayMS, delayMS.coerceAtLeast(1)) {
        // Blocks the timer thread until the action finishes on the main thread, so runs never
        // overlap.
        runBlocking(Dispatchers.Main) {
            // Stop the timer and its thread once the action reports it should not run again
            if (!action())
                this@AndroidTimerImpl.cancel()
        }
    }

    override fun cancel() {
        timer.cancel()
    }
}

internal fun TimerImpl(name: String? = null, delay: Double = 0.0, action: () -> Boolean): TimerImpl =
    AndroidTimerImpl(name, delay, action)
