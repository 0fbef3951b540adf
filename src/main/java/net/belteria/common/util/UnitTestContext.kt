/*
 * Supplies a Context for unit tests: in-memory preferences, a resources manager with fixed folder
 * paths, and device info filled with fixed placeholder strings.
 */
package net.belteria.common.util

import net.belteria.common.io.ResourcesManager

class UnitTestContext : Context {

    override val resourcesManager: ResourcesManager = UnitTestResourcesManager()
    override val userPreferences: UserPreferences = UnitTestUserPreferences()

    override val deviceInfo = DeviceInfo(
        name = "UnitTest",
        version = "UnitTest",
        deviceName = "UnitTest",
        deviceModel = "UnitTest",
        appVersion = "UnitTest",
        appName = "UnitTest",
        appIdentifier = "net.belteria.unittest",
    )
}
