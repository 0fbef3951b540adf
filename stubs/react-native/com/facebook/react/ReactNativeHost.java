/* Stand-in for React Native (react-android): the host that loads the app cannot run here, its bridge is native code. Only the members the app uses. */
package com.facebook.react;

import android.app.Application;
import java.util.List;

/** Holds what the app tells React Native: its packages (read by the host that starts JavaScript). */
public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();
}
