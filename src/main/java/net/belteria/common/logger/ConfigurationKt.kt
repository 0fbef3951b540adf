@file:JvmName("ConfigurationKt")

package net.belteria.common.logger

/**
 * Every call returns the same process-wide Configuration object.
 */
fun LoggingConfiguration(): LoggingConfiguration {
    return Configuration
}
