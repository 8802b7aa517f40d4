/*
 * Stand-in for Firebase's FirebaseMessaging. getToken answers a token made once per install and
 * kept in the app's own preferences, bound to the project's sender id, in place of the one that
 * Google's push servers would issue.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
  private final FirebaseApp app;

  private FirebaseMessaging(FirebaseApp app) { this.app = app; }

  /** Fails as the real one does while no FirebaseApp is initialised. */
  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance());
  }

  /** Tokens are made when getToken asks for one, so there is nothing to start here. */
  public void setAutoInitEnabled(boolean enabled) {}

  public Task<String> getToken() {
    SharedPreferences prefs = app.getApplicationContext()
        .getSharedPreferences("firebase_messaging_stand_in", 0);
    String sender = app.getOptions().getGcmSenderId();
    String token = prefs.getString("token", null);
    if (token == null || !token.startsWith(sender + ":")) {
      token = sender + ":" + UUID.randomUUID();
      if (!prefs.edit().putString("token", token).commit()) {
        return Task.failed(new IllegalStateException("token not saved"));
      }
    }
    return Task.done(token);
  }
}
