/*
 * Starts a Timer with no delay whose action counts its runs and returns false, then checks that it
 * ran exactly once on the main looper.
 */
package net.belteria.common.util.concurrent

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimerTest {

    @Test
    fun aTimerWithoutDelayRunsItsActionOnTheMainThreadUntilItSaysStop() {
        var runs = 0
        Timer { runs++; false }
        // Waits at most 40 × 50 ms, idling the main looper so the posted action runs; once it has
        // run, the loop stops idling.
        repeat(40) {
            if (runs == 0) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertEquals(1, runs)
    }
}
