/* Stand-in for SoLoader (com.facebook.soloader:soloader): loads React Native's native libraries, which have no part here. Only the members the app uses. */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, ExternalSoMapping mapping) {}
}
