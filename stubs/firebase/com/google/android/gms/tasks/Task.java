/*
 * Stand-in for Google Play services' Task: an already finished result, handed to each listener on
 * the main thread as the real one does.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T result;
  private final Exception error;

  private Task(T result, Exception error) {
    this.result = result;
    this.error = error;
  }

  public static <T> Task<T> done(T result) { return new Task<>(result, null); }

  public static <T> Task<T> failed(Exception error) { return new Task<>(null, error); }

  public boolean isSuccessful() { return error == null; }

  public T getResult() {
    if (error != null) throw new IllegalStateException(error);
    return result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    return this;
  }
}
