/* Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks, part of play-services-location): only the members the app uses. */
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

/** The outcome of an asynchronous call; listeners added before or after it completes hear it once. */
public class Task<T> {
  private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
  private final List<OnFailureListener> failureListeners = new ArrayList<>();
  private boolean complete;
  private T result;
  private Exception exception;

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    if (!complete) successListeners.add(listener);
    else if (exception == null) listener.onSuccess(result);
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    if (!complete) failureListeners.add(listener);
    else if (exception != null) listener.onFailure(exception);
    return this;
  }

  void succeed(T value) {
    if (complete) return;
    complete = true;
    result = value;
    successListeners.forEach(listener -> listener.onSuccess(value));
  }

  void fail(Exception e) {
    if (complete) return;
    complete = true;
    exception = e;
    failureListeners.forEach(listener -> listener.onFailure(e));
  }
}
