/* Stand-in for React Native (react-android): the host that loads the app cannot run here, its bridge is native code. Only the members the app uses. */
package com.facebook.react.defaults

/** Turns the New Architecture on; the real one also loads its native libraries, which have no part here. */
object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    fabricEnabled = true
  }
}
