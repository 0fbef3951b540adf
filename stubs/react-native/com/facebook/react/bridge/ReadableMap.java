/* Stand-in for React Native (react-android): the bridge is native code and cannot run here. Only the members the app uses; maps and arrays are plain holders. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  HashMap<String, Object> toHashMap();
}
