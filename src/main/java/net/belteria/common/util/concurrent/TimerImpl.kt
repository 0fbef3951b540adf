package net.belteria.common.util.concurrent

/**
 * The platform scheduling behind Timer; AndroidTimerImpl.kt holds the factory.
 */
interface TimerImpl {
    fun cancel()
}
