/*
 * Registers this device for two Firebase Cloud Messaging streams, booking assignments and team
 * chat, and shows their notifications. register and registerChat each check linking and
 * visibility, throttle repeats, fetch a Firebase config through CloudSync on CloudSync.IO, save
 * it, initialise FirebaseApp on the main thread, get a token and send it back through submit or
 * submitChat. Both streams share one saved config and one FirebaseApp, so init must run before
 * FirebaseMessaging.getInstance. Status strings reach callers through finish on the main thread.
 */
package com.rennoto.films;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.function.Consumer;

import org.json.JSONObject;

final class TeamPush {
  /**
   * Main-thread handler used to deliver callbacks and to run Firebase setup.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  static final String CHANNEL = "rennoto_team_assignments";
  static final String CHAT_CHANNEL = "rennoto_chat_messages";
  /**
   * Each flag marks an in-flight registration for one stream and is cleared on every exit path;
   * volatile because background tasks and main-thread callbacks both write them.
   */
  private static volatile boolean working, chatWorking;
  /**
   * Start times of the last attempt per stream, read by the 120-second and 180-second throttles.
   */
  private static volatile long lastAttempt, lastChatAttempt;

  private static SharedPreferences preferences(Context c) {
    return c.getSharedPreferences("rennoto_push_config",
        Context.MODE_PRIVATE);
  }

  /**
   * An assignment channel not yet created counts as visible; false when the app's notifications
   * are off or that channel is set to none.
   */
  private static boolean visibleNotifications(Context c) {
    NotificationManager manager =
        c.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    if (!manager.areNotificationsEnabled()) return false;
    return channel == null ||
        channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Creating a channel whose id already exists only refreshes its name and description, so this is
   * repeated before every alert without resetting user choices.
   */
  static void channels(Context c) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel(CHANNEL,
        "नई Team बुकिंग", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("नई बुकिंग असाइन होते ही अलर्ट");
    channel.enableVibration(true);
    channel.setVibrationPattern(new long[]{0, 220, 110, 220});
    m.createNotificationChannel(channel);

    NotificationChannel chat = new NotificationChannel(CHAT_CHANNEL,
        "Team चैट", NotificationManager.IMPORTANCE_DEFAULT);
    chat.setDescription("Team चैट में नए मैसेज, बुकिंग अलर्ट से अलग");
    chat.enableVibration(true);
    m.createNotificationChannel(chat);
    ReminderReceiver.channel(c);
  }

  static void restore(Context context) {
    channels(context);
    try {
      String json = preferences(context).getString("firebase", null);
      if (json != null) init(context, new JSONObject(json));
    } catch (Exception ignored) {
      // A missing or invalid saved config leaves push uninitialised.
    }
  }

  private static void init(Context c, JSONObject config) throws Exception {
    // Any existing FirebaseApp wins, so a newer saved config takes effect only after the process
    // restarts; getString throws if any of the four keys is missing.
    if (!FirebaseApp.getApps(c).isEmpty()) return;
    FirebaseOptions options = new FirebaseOptions.Builder()
        .setApplicationId(config.getString("appId"))
        .setApiKey(config.getString("apiKey"))
        .setProjectId(config.getString("projectId"))
        .setGcmSenderId(config.getString("senderId"))
        .build();
    FirebaseApp.initializeApp(c, options);
  }

  static void register(Context context, boolean force,
                       Consumer<String> callback) {
    // The application context is kept because background work and listeners can outlive the
    // caller.
    Context c = context.getApplicationContext();
    CloudSync sync = new CloudSync(c);
    if (!sync.connected()) {
      finish(callback, "not_linked");
      return;
    }
    if (!visibleNotifications(c)) {
      finish(callback, "allow_notifications");
      return;
    }
    long now = System.currentTimeMillis();
    // Returns with no callback while a run is in progress, or when not forced and under 120,000 ms
    // since the last start. Example: last 1,000,000 and now 1,100,000 differ by 100,000, so it
    // returns; force never bypasses working.
    if (working || !force && now - lastAttempt < 120_000L) return;
    working = true;
    lastAttempt = now;

    // The network fetch runs off the main thread; each failure clears working before reporting.
    CloudSync.IO.execute(() -> {
      try {
        JSONObject response = sync.request("pushConfig", "{}");
        JSONObject config = response.optJSONObject("config");
        if (!response.optBoolean("ok")) {
          working = false;
          finish(callback, "not_configured");
          return;
        }
        if (!response.optBoolean("enabled") || config == null) {
          working = false;
          finish(callback, "not_configured");
          return;
        }
        // Saved so restore can initialise Firebase at the next process start.
        preferences(c).edit()
            .putString("firebase", config.toString()).apply();
        // Firebase setup and the token fetch run on the main thread; working stays set until
        // submit finishes.
        MAIN.post(() -> {
          try {
            init(c, config);
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            messaging.getToken().addOnCompleteListener(task -> {
              if (!task.isSuccessful() || task.getResult() == null) {
                working = false;
                finish(callback, "registration_error");
                return;
              }
              submit(c, task.getResult(), callback, true);
            });
          } catch (Exception error) {
            working = false;
            finish(callback, "registration_error");
          }
        });
      } catch (Exception error) {
        working = false;
        finish(callback, "network_error");
      }
    });
  }

  /**
   * Sends a refreshed token to each stream whose notifications can be seen, with no callback and
   * without touching the in-flight flags.
   */
  static void tokenChanged(Context context, String token) {
    if (!new CloudSync(context).connected()) return;
    if (visibleNotifications(context)) {
      submit(context.getApplicationContext(), token, null, false);
    }
    if (chatVisible(context)) {
      submitChat(context.getApplicationContext(), token, null, false);
    }
  }

  private static void submit(Context context, String token,
                             Consumer<String> callback,
                             boolean exclusive) {
    CloudSync.IO.execute(() -> {
      try {
        JSONObject response = new CloudSync(context)
            .request("push", new JSONObject()
                .put("token", token).toString());
        if (response.optBoolean("ok")) {
          // The stored result feeds localStatus; only the assignment path records it.
          preferences(context).edit().putBoolean("registered", true).apply();
          finish(callback, "enabled");
        } else {
          preferences(context).edit().putBoolean("registered", false)
              .apply();
          finish(callback, "not_configured");
        }
      } catch (Exception error) {
        finish(callback, "network_error");
      } finally {
        // Only the call started by register owns working, so token refreshes leave it alone.
        if (exclusive) working = false;
      }
    });
  }

  static boolean chatVisible(Context context) {
    NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    NotificationChannel channel = manager.getNotificationChannel(CHAT_CHANNEL);
    return manager.areNotificationsEnabled() &&
        (channel == null ||
            channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
  }

  static void registerChat(Context context, boolean force,
                           Consumer<String> callback) {
    Context c = context.getApplicationContext();
    CloudSync sync = new CloudSync(c);
    if (!sync.connected()) {
      finish(callback, "not_linked");
      return;
    }
    // Runs before the check so the chat channel exists when its importance is read.
    channels(c);
    if (!chatVisible(c)) {
      finish(callback, "allow_notifications");
      return;
    }
    long now = System.currentTimeMillis();
    // Same throttle as register, with a 180,000 ms window.
    if (chatWorking || !force && now - lastChatAttempt < 180_000L) return;
    chatWorking = true;
    lastChatAttempt = now;
    CloudSync.IO.execute(() -> {
      try {
        JSONObject response = sync.request("chat/pushConfig", "{}");
        JSONObject config = response.optJSONObject("config");
        // A failed reply, disabled push or absent config all report not_configured.
        if (!response.optBoolean("ok") ||
            !response.optBoolean("enabled") || config == null) {
          chatWorking = false;
          finish(callback, "not_configured");
          return;
        }
        // Overwrites the same saved config that register writes.
        preferences(c).edit().putString("firebase", config.toString())
            .apply();
        MAIN.post(() -> {
          try {
            init(c, config);
            FirebaseMessaging messaging =
                FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            messaging.getToken().addOnCompleteListener(task -> {
              if (!task.isSuccessful() || task.getResult() == null) {
                chatWorking = false;
                finish(callback, "registration_error");
                return;
              }
              submitChat(c, task.getResult(), callback, true);
            });
          } catch (Exception error) {
            chatWorking = false;
            finish(callback, "registration_error");
          }
        });
      } catch (Exception error) {
        chatWorking = false;
        finish(callback, "network_error");
      }
    });
  }

  private static void submitChat(Context context, String token,
                                 Consumer<String> callback,
                                 boolean exclusive) {
    CloudSync.IO.execute(() -> {
      try {
        JSONObject response = new CloudSync(context)
            .request("chat/push", new JSONObject()
                .put("token", token).toString());
        finish(callback, response.optBoolean("ok") ? "enabled"
            : "not_configured");
      } catch (Exception error) {
        finish(callback, "network_error");
      } finally {
        if (exclusive) chatWorking = false;
      }
    });
  }

  static void onChat(Context context, String messageId) {
    // A null tag means this message gets no notification.
    String tag = AfChatAlerts.tag(messageId);
    if (tag == null) return;
    channels(context);
    if (!chatVisible(context)) return;
    // Request code 53 and the chat extra keep this intent apart from the assignment one; with
    // SINGLE_TOP a running activity receives it as a new intent.
    PendingIntent open = PendingIntent.getActivity(context, 53,
        new Intent(context, MainActivity.class).putExtra("type", "chat")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context, CHAT_CHANNEL)
        .setSmallIcon(R.drawable.ic_bell)
        .setContentTitle("टीम चैट में नया मैसेज")
        .setContentText("पढ़ने के लिए Example Studio खोलें।")
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setContentIntent(open)
        .build();
    try {
      // The message tag with fixed id 53 means a later alert with the same tag replaces the
      // earlier one.
      context.getSystemService(NotificationManager.class)
          .notify(tag, 53, notification);
    } catch (SecurityException ignored) {
      // Notification permission may be missing.
    }
  }

  static String localStatus(Context context) {
    // Reflects the last stored assignment registration result, showing waiting until one succeeds.
    return preferences(context).getBoolean("registered", false)
        ? "enabled" : "waiting";
  }

  private static void finish(Consumer<String> callback, String status) {
    // A null callback is skipped; any other always runs on the main thread.
    if (callback != null) MAIN.post(() -> callback.accept(status));
  }

  static void onAssignment(Context context) {
    channels(context);
    if (!visibleNotifications(context)) return;
    PendingIntent open = PendingIntent.getActivity(context, 52,
        new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_bell)
        .setContentTitle("नई बुकिंग असाइन हुई")
        .setContentText("जानकारी के लिए Example Studio Team खोलें।")
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setContentIntent(open)
        .build();
    try {
      context.getSystemService(NotificationManager.class)
          .notify("ag-assign", (int) (System.currentTimeMillis() &
              0x0FFF_FFFFL), notification);
    } catch (SecurityException ignored) {
      // Notification permission may be missing.
    }
  }
}
