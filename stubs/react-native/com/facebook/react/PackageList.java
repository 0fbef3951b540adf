/* Stand-in for React Native's generated PackageList (written by its Gradle plugin from the autolinked
 * npm modules). This app autolinks none, so it lists no packages. */
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
