package net.belteria.common.util.concurrent

/**
 * Each platform supplies this factory for the scheduling behind Timer.
 */
internal expect fun TimerImpl(name: String? = null,
                              delay: Double = 0.0, action: () -> Boolean): TimerImpl
