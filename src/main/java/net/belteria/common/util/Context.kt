/*
 * Groups resources, preferences and device info behind a platform-neutral interface, with
 * accessors for the Android context underneath.
 */
package net.belteria.common.util

import net.belteria.common.io.ResourcesManager

interface Context {
    val resourcesManager: ResourcesManager
    val userPreferences: UserPreferences
    val deviceInfo: DeviceInfo
}

/**
 * The Android context behind an AndroidContext.
 */
@get:JvmName("androidCtx")
val Context.ctx: android.content.Context
    get() = (this as AndroidContext).ctx

/**
 * Function form of ctx. Like it, it throws ClassCastException for a Context that is not an
 * AndroidContext.
 */
fun Context.getCtx(): android.content.Context = ctx
