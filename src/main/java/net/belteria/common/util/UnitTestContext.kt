package net.belteria.common.util

import net.belteria.common.io.ResourcesManager

class UnitTestContext : Context {

    override val resourcesManager: ResourcesManager = UnitTestResourcesManager()
    override val userPreferences: UserPreferences = UnitTestUserPreferences()

    /**
     * Constant values, so tests get identical device info on every run.
     */
    override val deviceInfo = DeviceInfo(
        appVersion = "UnitTest",
        appBuildNr = "1",
        osName = "UnitTest",
        deviceModel = "UnitTest",
        osVersionCode = "1",
        osVersion = "UnitTest",
        packageName = "net.belteria.unittest",
    )
}
