/*
 * Stand-in for Firebase's RemoteMessage: the extras of a MESSAGING_EVENT intent. Keys starting with
 * "gcm.notification." make the notification payload; the other string extras are the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data = new HashMap<>();
  private final Notification notification;

  public RemoteMessage(Bundle bundle) {
    boolean hasNotification = false;
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (key.startsWith("gcm.notification.")) hasNotification = true;
      else if (value instanceof String) data.put(key, (String) value);
    }
    notification = hasNotification ? new Notification() : null;
  }

  public Map<String, String> getData() { return data; }

  public Notification getNotification() { return notification; }

  public static final class Notification {
    private Notification() {}
  }
}
