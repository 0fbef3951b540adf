/* Stand-in for React Native (react-android): the bridge is native code and cannot run here. Only the members the app uses; maps and arrays are plain holders. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {
  /** The JavaScript side: receives each call native code makes on a JavaScript module. */
  public interface JavaScriptReceiver {
    void call(String module, String method, Object[] args);
  }

  private JavaScriptReceiver javaScript;

  public ReactContext(Context base) {
    super(base);
  }

  public void setJavaScriptReceiver(JavaScriptReceiver receiver) {
    javaScript = receiver;
  }

  /** As the bridge does: a proxy of the interface whose calls go over to JavaScript. */
  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(
        jsInterface.getClassLoader(),
        new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          }
          if (javaScript == null) {
            throw new IllegalStateException("No JavaScript is running");
          }
          javaScript.call(jsInterface.getSimpleName(), method.getName(), args);
          return null;
        });
  }
}
