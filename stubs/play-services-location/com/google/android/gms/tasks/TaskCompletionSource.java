/* Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks, part of play-services-location): only the members the app uses. */
package com.google.android.gms.tasks;

/** The producer's side of a Task. */
public class TaskCompletionSource<T> {
  private final Task<T> task = new Task<>();

  public Task<T> getTask() {
    return task;
  }

  public void setResult(T result) {
    task.succeed(result);
  }

  public void setException(Exception e) {
    task.fail(e);
  }
}
