/*
 * Wraps an Android Context as the app Context; resources and preferences are built once, and
 * deviceInfo is built anew on every read.
 */
package net.belteria.common.util

import net.belteria.common.io.ResourcesManager

class AndroidContext(val ctx: android.content.Context): Context {
    override val resourcesManager = ResourcesManager(ctx)
    override val userPreferences: UserPreferences = UserPreferencesImpl(ctx, "belteria")
    override val deviceInfo
        get() = DeviceInfo(context = this)
}
