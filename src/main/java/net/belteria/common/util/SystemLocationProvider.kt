/*
 * Wraps the platform location implementation and passes each update to the given listeners in list
 * order. start and stop control the updates, and oneTimeLocation suspends for a single fix.
 */
package net.belteria.common.util

class SystemLocationProvider(private val listeners: List<Listener>, val context: Context) {

    interface Listener {
        fun onUpdate(location: SystemLocation)
    }

    // forwards every platform location update to all listeners
    private val impl = SystemLocationProviderImpl(context) {
        for (listener in listeners) {
            listener.onUpdate(it)
        }
    }

    fun start() {
        impl.start()
    }

    fun stop() {
        impl.stop()
    }

    suspend fun oneTimeLocation(): SystemLocation {
        return impl.oneTimeLocation()
    }
}
