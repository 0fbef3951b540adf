/*
 * Registers a continuation, starts RequestPermissionActivity with the permission and the returned
 * request code in the intent, and hands it an empty result. The continuation must be resumed with
 * false, not with a grant.
 */
package net.belteria.common.util

import android.content.Intent
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestPermissionActivityTest {

    @Test
    fun anInterruptedRequestIsNotAGrant() {
        var granted: Boolean? = null
        // addContinuation returns the request code that links the result back to this
        // continuation.
        val code = RequestPermissionActivity.addContinuation(Continuation(EmptyCoroutineContext) { granted = it.getOrThrow() })
        val intent = Intent().putExtra("Permissions", "android.permission.POST_NOTIFICATIONS").putExtra("RequestCode", code)
        val activity = Robolectric.buildActivity(RequestPermissionActivity::class.java, intent).create().get()

        // The system delivers empty arrays when the request is interrupted.
        activity.onRequestPermissionsResult(code, emptyArray(), IntArray(0))

        assertEquals(false, granted)
    }
}
