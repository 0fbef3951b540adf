/*
 * Stores values under string keys in memory, each with an expiry moment set to the current time
 * plus a time-to-live in seconds, 300 by default. Every public call runs its body through locked,
 * which holds one coroutine Mutex, so map reads and writes never overlap. Expiry is lazy: get
 * deletes an expired entry when it meets it, while getAll only skips such entries.
 */
package net.belteria.common.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.common.util.concurrent.runBlocking

@Suppress("MemberVisibilityCanBePrivate", "unused", "TooGenericExceptionCaught")
class Cache(private val timeToLive: Int = 60 * 5) {

    private val map = mutableMapOf<String, Entry>()
    private val mutex = Mutex()

    private val logger: Logger by lazy {
        Logging.logger("net.belteria.common.util.Cache")
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? = locked {
        try {
            map[key]?.let { entry ->
                return@locked if (entry.isValid) {
                    entry.data as T
                } else {
                    logger.debug { "Removed expired cached value for '$key'." }
                    map.remove(key)
                    null
                }
            }
        } catch (err: Throwable) {
            // On any exception the key is dropped and null is returned.
            map.remove(key)
            logger.error(err) { "Failed to get value for '$key'" }
        }
        null
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getAll(prefix: String): List<T> = locked {
        map
            .filter { it.key.startsWith(prefix) && it.value.isValid }
            .map { it.value.data as T }
            .toList()
    }

    fun put(key: String, value: Any) = put(key, value, timeToLive)
    fun put(key: String, value: Any, timeToLive: Int) = put(key, Entry(value, timeToLive))
    private fun put(key: String, entry: Entry) = locked {
        try {
            map[key] = entry
        } catch (err: Throwable) {
            logger.error(err) { "Failed to update value for '$key'" }
            map.remove(key)
        }
    }

    fun remove(key: String) {
        locked {
            map.remove(key)
        }
    }

    fun removeAll(prefix: String) = locked {
        // filter copies the keys into a list first, so removing inside forEach doesn't alter the
        // set being iterated.
        map.keys
            .filter { it.startsWith(prefix) }
            .forEach { map.remove(it) }
    }

    fun clear() = locked {
        map.clear()
    }

    /**
     * Mutex isn't reentrant, so a block must not call another locked method.
     */
    private fun <T> locked(block: suspend CoroutineScope.() -> T) = runBlocking {
        mutex.withLock {
            block()
        }
    }

    private data class Entry(
        val data: Any,
        val expiresOn: DateTime,
    ) {
        constructor(data: Any, timeToLive: Int) : this(data, DateTime().plus(timeToLive))

        val isValid
            get() = DateTime() <= expiresOn
    }
}
