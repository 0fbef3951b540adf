/*
 * Bridges the activity-based permission dialog to suspended coroutines. addContinuation stores a
 * Continuation under a new request code, and the caller puts that code and a comma-separated
 * permission list into the launch intent. onCreate asks the system for those permissions using
 * that code. onRequestPermissionsResult removes the matching continuation, resumes it with whether
 * all permissions were granted, and finishes the activity.
 */
package net.belteria.common.util

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class RequestPermissionActivity : Activity() {

    companion object {
        /**
         * Shared by every activity instance; an entry stays until its result arrives.
         */
        private var continuations = mutableMapOf<Int, Continuation<Boolean>>()
        private var counter = AtomicInteger(0)

        fun addContinuation(continuation: Continuation<Boolean>): Int {
            // Codes start at 1.
            val requestCode = counter.incrementAndGet()
            continuations[requestCode] = continuation
            return requestCode
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val permissionExtra = intent.getStringExtra("Permissions")
            ?: throw IllegalArgumentException("No Permissions to request given!")

        // "a,b" becomes two permissions.
        val permissions = permissionExtra.split(",").toTypedArray()

        // A missing extra gives 0, which no registered code uses, so that result resumes nothing.
        val requestCode = intent.getIntExtra("RequestCode", 0)

        ActivityCompat.requestPermissions(
            this,
            permissions,
            requestCode,
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // True only if every permission was granted. An empty result array, as from an
        // interrupted request, counts as not granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Removing the entry means each continuation resumes at most once; an unknown code gives
        // null.
        val continuation = continuations.remove(requestCode)
        continuation?.resume(granted)
        finish()
    }
}
