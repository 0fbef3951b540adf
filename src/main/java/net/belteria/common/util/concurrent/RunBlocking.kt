package net.belteria.common.util.concurrent

import kotlinx.coroutines.CoroutineScope

/**
 * Runs block on the calling thread until it completes.
 */
fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = block)
