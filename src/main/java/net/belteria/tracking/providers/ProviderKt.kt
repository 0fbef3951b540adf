@file:JvmName("ProviderKt")

package net.belteria.tracking.providers

/**
 * Returns the first provider that is a T, or null when none is.
 */
inline fun <reified T> List<Provider>.get(): T? {
    return this.firstOrNull { it is T } as T?
}
