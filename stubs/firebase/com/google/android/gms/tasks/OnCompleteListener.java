/*
 * Stand-in for Google Play services' OnCompleteListener, which FirebaseMessaging.getToken's task
 * takes.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
  void onComplete(Task<T> task);
}
