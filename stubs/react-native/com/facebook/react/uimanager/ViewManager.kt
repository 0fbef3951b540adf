/* Stand-in for React Native (react-android): the host that loads the app cannot run here, its bridge is native code. Only the members the app uses. */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
