/*
 * Forwards Firebase events to TeamPush: new tokens go to tokenChanged, "chat" data messages to
 * onChat, and other messages raise an assignment alert only when they carry a notification
 * payload.
 */
package com.rennoto.films;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class TeamMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    TeamPush.tokenChanged(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    String type = message.getData().get("type");
    if ("chat".equals(type)) {
      TeamPush.onChat(this, message.getData().get("messageId"));
      return;
    }
    if (message.getNotification() == null) return;
    TeamPush.onAssignment(this);
  }
}
