/*
 * Stand-in for Firebase's FirebaseMessagingService: a MESSAGING_EVENT intent reaches
 * onMessageReceived, and a NEW_TOKEN intent with a "token" extra reaches onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}

  public void onMessageReceived(RemoteMessage message) {}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())
        && intent.getExtras() != null) {
      onMessageReceived(new RemoteMessage(intent.getExtras()));
    } else if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
      onNewToken(intent.getStringExtra("token"));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }
}
