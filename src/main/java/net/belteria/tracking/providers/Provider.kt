/*
 * Base for event sources: subclasses set isRunning in start and stop, and push events through
 * sendEvent to each listener. Add and remove swap in a new list, so a send already in progress
 * keeps using the old one.
 */
package net.belteria.tracking.providers

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.tracking.Event

abstract class Provider(listeners: List<Listener> = emptyList()) {
    private var listeners = listeners
    protected val logger: Logger by lazy { Logging.logger(logTag) }

    interface Listener {
        fun onProviderUpdate(provider: Provider, event: Event)
    }

    var isRunning :Boolean = false
        protected set

    protected abstract val logTag: String

    open fun start() {
        logger.trace { "start()" }
    }

    open fun stop() {
        logger.trace { "stop()" }
    }

    fun addListener(listener: Listener) {
        listeners = listeners.plus(listener)
    }

    fun removeListener(listener: Listener) {
        listeners = listeners.minus(listener)
    }

    protected fun sendEvent(event: Event) {
        listeners.forEach { it.onProviderUpdate(this, event) }
    }
}

/**
 * Returns the first provider of type T, or null if there is none.
 */
inline fun <reified T> List<Provider>.get(): T? {
    return this.firstOrNull { it is T } as T?
}
