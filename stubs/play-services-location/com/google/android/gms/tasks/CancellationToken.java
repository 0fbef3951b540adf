/* Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks, part of play-services-location): only the members the app uses. */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class CancellationToken {
  private final List<OnTokenCanceledListener> listeners = new ArrayList<>();
  private boolean canceled;

  CancellationToken() {}

  public CancellationToken onCanceledRequested(OnTokenCanceledListener listener) {
    if (canceled) listener.onCanceled();
    else listeners.add(listener);
    return this;
  }

  void cancel() {
    if (canceled) return;
    canceled = true;
    listeners.forEach(OnTokenCanceledListener::onCanceled);
    listeners.clear();
  }
}
