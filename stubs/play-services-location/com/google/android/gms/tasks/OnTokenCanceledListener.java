/* Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks, part of play-services-location): only the members the app uses. */
package com.google.android.gms.tasks;

public interface OnTokenCanceledListener {
  void onCanceled();
}
