/*
 * Gathers static facts about the device and the running app into one record, read through the
 * wrapped Android context ctx. Device name, app name and version are each resolved with fallbacks.
 */
package net.belteria.common.util

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

data class DeviceInfo(
   val name: String,
   val version: String,
   val deviceName: String,
   val deviceModel: String,
   val appVersion: String,
   val appName: String,
   val appIdentifier: String,
)

fun DeviceInfo(context: Context): DeviceInfo {
   return DeviceInfo(
      name = "Android",
      version = Build.VERSION.RELEASE,
      deviceName = getDeviceName(context),
      deviceModel = Build.MODEL,
      appVersion = getAppVersion(context),
      appName = getAppName(context),
      appIdentifier = getAppIdentifier(context),
   )
}

private fun getDeviceName(context: Context): String {
   return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
      // The Bluetooth name is consulted only up to Android 12 (S). Otherwise, or when it is null,
      // the global device name is used, then Build.MODEL.
      Settings.Secure.getString(context.ctx.contentResolver, "bluetooth_name")
   } else {
      null
   } ?: Settings.Global.getString(context.ctx.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL
}

private fun getAppName(context: Context): String {
   val info = context.ctx.applicationInfo
   val stringId = info.labelRes
   return when {
      // A labelRes of 0 means the label has no string resource, so the literal label is used
      // instead.
      stringId == 0 -> info.nonLocalizedLabel.toString()
      else -> context.ctx.getString(stringId)
   }
}

private fun getAppIdentifier(context: Context): String {
   return context.ctx.packageName
}

private fun getAppVersion(context: Context): String {
   val packageInfo = when {
      // From Android 13 the PackageInfoFlags overload is used, and the int-flag overload before
      // that.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
         val flags = PackageManager.PackageInfoFlags.of(0L)
         context.ctx.packageManager.getPackageInfo(context.ctx.packageName, flags)
      }

      else -> context.ctx.packageManager.getPackageInfo(context.ctx.packageName, 0)
   }
   // versionName can be null, which is returned as an empty string.
   return packageInfo.versionName ?: ""
}
