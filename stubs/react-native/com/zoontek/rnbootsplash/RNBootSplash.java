/* Stand-in for react-native-bootsplash (npm, built from node_modules): only init, which applies the boot theme. */
package com.zoontek.rnbootsplash;

import android.app.Activity;

public class RNBootSplash {
  public static void init(Activity activity, int themeResId) {
    activity.setTheme(themeResId);
  }
}
