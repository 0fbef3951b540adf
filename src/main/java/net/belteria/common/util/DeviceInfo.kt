package net.belteria.common.util

/**
 * Holds platform, OS release, device and app identity as one value.
 */
data class DeviceInfo(
   val name: String,
   val version: String,
   val deviceName: String,
   val deviceModel: String,
   val appVersion: String,
   val appName: String,
   val appIdentifier: String,
)
