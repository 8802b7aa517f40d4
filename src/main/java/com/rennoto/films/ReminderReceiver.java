/*
 * Schedules and shows booking reminder notifications from a JSON array stored in shared
 * preferences. update saves a new array and calls schedule, which sets one wake-up alarm for the
 * earliest future "at" time. When that alarm fires, onReceive notifies every due row not already
 * sent, records the sent ids and schedules again. The "alarms" string and the "sent" string set
 * are the state shared between calls, and notify creates the channel before posting.
 */
package com.rennoto.films;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReminderReceiver extends BroadcastReceiver {
  /**
   * Package-visible so other classes can post here; it is separate from the older channel read in
   * channel, because the app cannot change a created channel's sound, vibration or importance.
   */
  static final String CHANNEL = "wedding_reminders_vibrate_v2";
  private static final String ACTION = "com.rennoto.films.REMINDER";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("af_reminder_v1", Context.MODE_PRIVATE);
  }

  static void channel(Context c) {
    NotificationManager m = c.getSystemService(NotificationManager.class);
    // Returns early once the channel exists, so the copy from the older channel runs only on first
    // creation.
    if (m.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel old = m.getNotificationChannel("wedding_reminders");
    // Keeps the importance the user chose for the older channel; with no older channel, alerts
    // start at high importance.
    int importance = old == null
        ? NotificationManager.IMPORTANCE_HIGH
        : old.getImportance();
    NotificationChannel ch = new NotificationChannel(CHANNEL,
        "बुकिंग रिमाइंडर · वाइब्रेशन", importance);
    ch.setDescription("Example Studio की बुकिंग के अलर्ट");

    // Carry over the sound of the older reminder channel, if there is one.
    if (old != null) ch.setSound(old.getSound(), old.getAudioAttributes());
    ch.enableVibration(true);
    // Alternating off and on milliseconds: no delay, buzz 230, pause 130, buzz 230.
    ch.setVibrationPattern(new long[]{0, 230, 130, 230});
    m.createNotificationChannel(ch);
  }

  static JSONArray rows(Context c) {
    try {
      // A missing key gives an empty array, and corrupt stored text is also turned into an empty
      // one, so callers never see the exception.
      return new JSONArray(prefs(c).getString("alarms", "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  static PendingIntent alarm(Context c) {
    // The fixed request code 11 and action make every call match the same PendingIntent, so only
    // one reminder alarm ever exists and cancel removes it.
    return PendingIntent.getBroadcast(c, 11,
        new Intent(c, ReminderReceiver.class).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void update(Context c, String json) {
    try {
      // Parses only to reject invalid JSON, which is then ignored without saving; commit writes
      // synchronously so schedule reads the new value, and a failed write skips rescheduling.
      new JSONArray(json);
      if (prefs(c).edit().putString("alarms", json).commit()) schedule(c);
    } catch (JSONException ignored) {}
  }

  static void schedule(Context c) {
    long now = System.currentTimeMillis();
    JSONArray a = rows(c);
    long next = Long.MAX_VALUE;
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o == null) continue;
      long at = o.optLong("at");
      // Keeps the earliest time strictly after now; a row without "at" reads as 0 and never
      // qualifies. Example: times now-1000, now+5000 and now+2000 give next = now+2000.
      if (at > now && at < next) next = at;
    }

    AlarmManager am = c.getSystemService(AlarmManager.class);
    PendingIntent pi = alarm(c);
    // Cancelling first means an empty or all-past list leaves no alarm behind.
    am.cancel(pi);
    if (next == Long.MAX_VALUE) return;

    try {
      // From API 31 exact alarms need a permission the user can revoke; without it, or if the
      // exact call still throws, an inexact alarm that may fire late is set instead.
      if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
      } else {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
      }
    } catch (SecurityException e) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
    }
  }

  static void test(Context c) {
    notify(c, "af-test", "टेस्ट नोटिफ़िकेशन",
        "Example Studio के बुकिंग अलर्ट चालू हैं।");
  }

  private static void notify(Context c, String tag, String title,
                             String body) {
    channel(c);
    NotificationManager m = c.getSystemService(NotificationManager.class);
    if (!m.areNotificationsEnabled()) return;

    PendingIntent open = PendingIntent.getActivity(c, 23,
        new Intent(c, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Shown instead of the full notification on a secure lock screen, exposing only a generic
    // title.
    Notification.Builder publicVersion = new Notification.Builder(c, CHANNEL)
        .setSmallIcon(R.drawable.ic_bell)
        .setContentTitle("Example Studio · रिमाइंडर");
    Notification n = new Notification.Builder(c, CHANNEL)
        .setSmallIcon(R.drawable.ic_bell)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(publicVersion.build())
        .setContentIntent(open)
        .setAutoCancel(true)
        .build();
    try {
      // The row id as tag plus fixed id 1 means a repeat for the same row replaces its earlier
      // alert; a SecurityException, such as a missing notification permission, drops the alert
      // silently.
      m.notify(tag, 1, n);
    } catch (SecurityException ignored) {}
  }

  @Override
  public void onReceive(Context c, Intent i) {
    // Any other broadcast delivered here only re-arms the alarm.
    if (!ACTION.equals(i.getAction())) {
      schedule(c);
      return;
    }

    long now = System.currentTimeMillis();
    JSONArray a = rows(c);
    Set<String> sentIds = new HashSet<>(prefs(c).getStringSet("sent",
        Collections.emptySet()));
    Set<String> next = new HashSet<>();

    for (int k = 0; k < a.length(); k++) {
      JSONObject o = a.optJSONObject(k);
      if (o == null) continue;
      String id = o.optString("id");
      long at = o.optLong("at");
      // Rows without an id, or due more than 24 hours (86,400,000 ms) ago, are skipped and so also
      // drop out of the sent set.
      if (id.isEmpty() || at < now - 24 * 60 * 60 * 1000L) continue;
      // Already-notified ids are carried forward so they are not shown twice.
      if (sentIds.contains(id)) {
        next.add(id);
        continue;
      }
      // Not yet due and not added to next, so it is notified by a later alarm after its time
      // passes.
      if (at > now) continue;
      notify(c, id,
          o.optString("title", "फ़ंक्शन आने वाला है"),
          o.optString("body", "बुकिंग रजिस्टर खोलें"));
      next.add(id);
    }

    // Replacing the whole set prunes ids that left the list or the 24-hour window. Example: a row
    // sent at now-25h is skipped above, so its id is forgotten.
    prefs(c).edit().putStringSet("sent", next).apply();
    schedule(c);
  }
}
