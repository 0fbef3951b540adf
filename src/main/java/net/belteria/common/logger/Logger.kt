/*
 * Logging interface for the levels TRACE to ERROR, with four overloads each: message only, with a
 * throwable, with a tag, or with both.
 */
package net.belteria.common.logger

interface Logger {
    /**
     * Messages are lambdas, so an implementation can skip building text for levels that are
     * switched off.
     */
    fun trace(msg: () -> Any?)
    fun trace(t: Throwable?, msg: () -> Any?)
    fun trace(tag: String?, msg: () -> Any?)
    fun trace(tag: String?, t: Throwable?, msg: () -> Any?)

    fun debug(msg: () -> Any?)
    fun debug(t: Throwable?, msg: () -> Any?)
    fun debug(tag: String?, msg: () -> Any?)
    fun debug(tag: String?, t: Throwable?, msg: () -> Any?)

    fun info(msg: () -> Any?)
    fun info(t: Throwable?, msg: () -> Any?)
    fun info(tag: String?, msg: () -> Any?)
    fun info(tag: String?, t: Throwable?, msg: () -> Any?)

    fun warn(msg: () -> Any?)
    fun warn(t: Throwable?, msg: () -> Any?)
    fun warn(tag: String?, msg: () -> Any?)
    fun warn(tag: String?, t: Throwable?, msg: () -> Any?)

    fun error(msg: () -> Any?)
    fun error(t: Throwable?, msg: () -> Any?)
    fun error(tag: String?, msg: () -> Any?)
    fun error(tag: String?, t: Throwable?, msg: () -> Any?)
}
