package net.belteria.cibo.notifications

import android.content.Context
import net.belteria.cibo.R

/**
 * Look of the SDK's notifications: the small icon and its accent colour.
 */
object Style {
    fun icon(context: Context): Int = R.drawable.ic_cibo_notification

    fun color(context: Context): Int = 0xFF00639B.toInt()
}
