/* Stand-in for React Native (react-android): the bridge is native code and cannot run here. Only the members the app uses; maps and arrays are plain holders. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

/** Keeps the entries in insertion order; nested maps and arrays are turned into plain ones on reading. */
public class WritableNativeMap implements WritableMap {
  private final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

  @Override
  public void putString(String key, String value) {
    entries.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    entries.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    entries.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    entries.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    entries.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    entries.put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    LinkedHashMap<String, Object> result = new LinkedHashMap<>();
    entries.forEach((key, value) -> result.put(key, WritableNativeArray.plain(value)));
    return result;
  }
}
