/*
 * A provider that can also report its latest known location, or null.
 */
package net.belteria.tracking.providers

import net.belteria.tracking.Event

abstract class LocationProvider(listeners: List<Listener> = emptyList()) : Provider(listeners) {
    abstract fun currentLocation(): Event.Location?
}
