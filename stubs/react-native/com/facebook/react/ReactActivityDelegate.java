/* Stand-in for React Native (react-android): the host that loads the app cannot run here, its bridge is native code. Only the members the app uses. */
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  public ReactActivityDelegate(Activity activity, String mainComponentName) {}
}
