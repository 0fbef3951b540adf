/*
 * Reports the battery charge percentage to the callback. start registers a receiver for
 * battery-changed broadcasts and also posts an immediate reading from BatteryManager, so a value
 * arrives without waiting for a broadcast. Every update is launched in a MainScope, so the
 * callback runs on the main thread. stop unregisters the receiver.
 */
package net.belteria.common.util

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

internal class AndroidBatteryInfoImpl(
    private val context: Context,
    val callback: (BatteryInfo.Update) -> Unit
) : BatteryInfoImpl {

    val scope = MainScope()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            intent ?: return
            val batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer percentage from level and scale; for example, level 45 with scale 50 gives
            // 4500 / 50 = 90, and fractions are truncated.
            val percentage = batteryLevel * 100 / scale
            scope.launch {
                callback(BatteryInfo.Update(percentage))
            }
        }
    }

    override fun start() {
        context.getCtx().registerReceiver(
            receiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        val manager =
            context.getCtx().getSystemService(android.content.Context.BATTERY_SERVICE) as BatteryManager
        // This property is already a percentage, so it is passed on unchanged.
        val capacity = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        scope.launch {
            callback(BatteryInfo.Update(capacity))
        }
    }

    override fun stop() {
        // Failures while unregistering are ignored.
        runCatching {
            // This throws if the receiver is not registered, for example when stop runs before
            // start.
            context.getCtx().unregisterReceiver(receiver)
        }
    }
}
