/*
 * The contract of the tracking engine: listeners receive each Event, start and stop come plain or
 * with an event, and single providers can be switched on or off.
 */
package net.belteria.tracking

import net.belteria.gisprovider.GisProvider

interface TrackingController {

    interface Listener {
        fun onUpdate(event: Event)
    }

    val gisProvider: GisProvider

    val isRunning: Boolean

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    fun start()

    fun start(event: Event)

    fun stop()

    fun stop(event: Event)

    fun pause()

    fun setProviderStatus(type: ProviderType, enabled: Boolean)
}
