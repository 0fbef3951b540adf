package net.belteria.common.logger

/**
 * Declaration order is significant: a level is logged when its ordinal is at or above the
 * configured one.
 */
enum class LoggingLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
