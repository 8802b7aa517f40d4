/*
 * Checks the app's alerts under Robolectric: reminder alarms and their once-only posting, pushes
 * that reach the messaging service, the clearing of read chat alerts, and the content provider
 * that serves shared join files. Each test reads the same application context, notification
 * manager and alarm shadow, so what one step posts or schedules is what the next assertion sees.
 * Tests that need the page build a Page, which starts MainActivity and hands over its bridge, and
 * then call the bridge as the page would. Alerts are compared by tag through tags(), so ids and
 * posting order don't matter.
 */
package com.rennoto.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = context.getSystemService(NotificationManager.class);
  private final ShadowNotificationManager shade = Shadows.shadowOf(manager);
  private final ShadowAlarmManager alarms =
      Shadows.shadowOf(context.getSystemService(AlarmManager.class));

  /**
   * Gathers the tags of the notifications now showing, so tests can compare which alerts are up
   * whatever their ids or order.
   */
  private Set<String> tags() {
    Set<String> tags = new HashSet<>();
    for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
      tags.add(n.getTag());
    }
    return tags;
  }

  private void fireReminderAlarm() throws Exception {
    // Fires the earliest scheduled alarm's PendingIntent as the system would, then calls
    // AppHost.settle before the test checks the results.
    alarms.peekNextScheduledAlarm().operation.send();
    AppHost.settle();
  }

  private void push(String action, String... extras) {
    Intent intent = new Intent(action);
    // Extras come as key, value pairs, so an odd count would throw ArrayIndexOutOfBoundsException
    // on the last key.
    for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
    // Starts the messaging service with the intent, as a push delivery would, passing flags 0 and
    // start id 1.
    Robolectric.buildService(TeamMessagingService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void aDueReminderIsPostedOnceAndTheAlarmWaitsForTheNextRow() throws Exception {
    Page page = new Page();
    long now = System.currentTimeMillis();
    // Three rows: later at now plus two hours, soon at now plus 60 s, and due one second ago; the
    // alarm has to follow the earliest future row, not the first one listed.
    page.app.reminders("[{\"id\":\"later\",\"at\":" + (now + 7_200_000) + "},"
        + "{\"id\":\"soon\",\"at\":" + (now + 60_000) + "},"
        + "{\"id\":\"due\",\"at\":" + (now - 1000) + ",\"title\":\"मेहंदी शूट\"}]");
    assertEquals(now + 60_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

    // The alarm fires at the test's own time, so only the past row is due, and it is posted with
    // its id as the tag.
    fireReminderAlarm();
    assertEquals(Collections.singleton("due"), tags());
    manager.cancelAll();
    // With the shade cleared, a second firing posts nothing because due was already sent, and the
    // alarm still waits for soon at now plus 60 s.
    fireReminderAlarm();
    assertEquals(0, shade.size());
    assertEquals(now + 60_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void remindersOlderThanADayAreSkippedAndDropOutOfTheSentSet() throws Exception {
    long now = System.currentTimeMillis();
    ReminderReceiver.prefs(context).edit()
        .putStringSet("sent", new HashSet<>(Arrays.asList("old", "gone"))).commit();
    // old and stale lie 25 hours back, past the one-day window, while due lies 23 hours back,
    // inside it; since no row is in the future, no alarm is set.
    ReminderReceiver.update(context, "[{\"id\":\"old\",\"at\":" + (now - 25 * 3_600_000L) + "},"
        + "{\"id\":\"stale\",\"at\":" + (now - 25 * 3_600_000L) + "},"
        + "{\"id\":\"due\",\"at\":" + (now - 23 * 3_600_000L) + "}]");
    assertNull(alarms.peekNextScheduledAlarm());

    // A REMINDER intent delivered directly, without any alarm, still posts the row that is due.
    new ReminderReceiver().onReceive(context, new Intent("com.rennoto.films.REMINDER"));
    assertEquals(Collections.singleton("due"), tags());
    // old and gone drop out of the sent set and only the newly posted due stays, so the set does
    // not keep growing.
    assertEquals(Collections.singleton("due"),
        ReminderReceiver.prefs(context).getStringSet("sent", null));
  }

  @Test
  public void aRebootSetsTheAlarmAgain() {
    // Only the stored alarms preference is written, and BOOT_COMPLETED has to schedule from it
    // alone.
    ReminderReceiver.prefs(context).edit().putString("alarms",
        "[{\"id\":\"a\",\"at\":" + (System.currentTimeMillis() + 60_000) + "}]").commit();
    new ReminderReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNotNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void theTestAlertIsShown() {
    new Page().app.testReminder();
    assertEquals(ReminderReceiver.CHANNEL, shade.getNotification("af-test", 1).getChannelId());
  }

  @Test
  public void pushesReachTheShadeAndANewTokenIsSentAgain() throws Exception {
    Page page = new Page();
    // A chat push with messageId 2000000001 is tagged af-team-chat-2000000001, given id 53 and put
    // on the chat channel.
    push("com.google.firebase.MESSAGING_EVENT", "type", "chat", "messageId", "2000000001");
    assertEquals(TeamPush.CHAT_CHANNEL,
        shade.getNotification("af-team-chat-2000000001", 53).getChannelId());
    // A booking data push with no notification payload adds nothing, so the shade still holds just
    // the chat alert.
    push("com.google.firebase.MESSAGING_EVENT", "type", "booking");
    assertEquals(1, shade.size());
    // An extra under gcm.notification. makes a notification payload, and that push posts an alert
    // tagged ag-assign.
    push("com.google.firebase.MESSAGING_EVENT", "gcm.notification.title", "नई बुकिंग");
    assertTrue(tags().contains("ag-assign"));

    page.join();
    // After joining, a renewed token is sent to the server again, so the team listing then shows
    // push and chatPush set for this device.
    push("com.google.firebase.messaging.NEW_TOKEN", "token", "1000:renewed");
    AppHost.settle();
    JSONObject team = page.request("team", "{}");
    String members = team.getJSONArray("members").toString();
    assertTrue(members, members.contains("\"push\":true") && members.contains("\"chatPush\":true"));
  }

  @Test
  public void readChatAlertsAreClearedAndOlderOnesNoLongerPosted() {
    Page page = new Page();
    TeamPush.onChat(context, "1000012");
    TeamPush.onChat(context, "1000041");
    TeamPush.onChat(context, null);
    // Reading up to 1000040 clears 1000012 but keeps 1000041, and because includeGeneral is false
    // it also keeps the alert that has no id.
    page.app.chatRead("1000040", false);
    assertEquals(new HashSet<>(Arrays.asList("af-team-chat-1000041", "af-team-chat")), tags());
    page.app.chatRead("1000041", true);
    assertEquals(0, shade.size());

    // 1000030 is below the read mark of 1000041, so it is never posted.
    TeamPush.onChat(context, "1000030");
    assertEquals(0, shade.size());
  }

  @Test
  public void parsedIdsAreOneToSixteenDigits() {
    assertEquals(1234567890123456L, AfChatAlerts.parseId("1234567890123456"));
    // Null, empty, signed, non-digit and 17-digit inputs all give -1.
    for (String id : new String[] {null, "", "-5", "+5", "12a", "12345678901234567"}) {
      assertEquals(id, -1, AfChatAlerts.parseId(id));
    }
  }

  @Test
  public void aSharedJoinFileIsReadBackThroughTheProvider() throws Exception {
    Page page = new Page();
    assertTrue(page.app.share("{\"studio\":\"रेन्नोटो\"}"));
    Intent chooser = Shadows.shadowOf(page.activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    byte[] json = "{\"studio\":\"रेन्नोटो\"}".getBytes(StandardCharsets.UTF_8);
    try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      // The display name is Studio-Join- followed by the first eight characters of the UUID, and
      // the size is the UTF-8 byte count of the Devanagari text, not its character count.
      assertEquals("Studio-Join-" + uri.getLastPathSegment().substring(0, 8) + ".json",
          row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(json.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      assertEquals(new String(json, StandardCharsets.UTF_8),
          new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("application/json", context.getContentResolver().getType(uri));
  }

  @Test
  public void theProviderServesOnlyExistingSharesReadOnly() throws Exception {
    Page page = new Page();
    page.app.share("{}");
    Intent send = Shadows.shadowOf(page.activity).getNextStartedActivity()
        .getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    String id = uri.getLastPathSegment();
    BookingShareProvider provider = Robolectric.setupContentProvider(BookingShareProvider.class,
        "com.rennoto.films.bookingfiles");
    // A wrong authority, an upper-cased id, an extra path segment and a well-formed id with no
    // file behind it each give no type and an empty cursor.
    for (String other : new String[] {"content://com.other.bookingfiles/" + id,
        "content://com.rennoto.films.bookingfiles/" + id.toUpperCase(),
        "content://com.rennoto.films.bookingfiles/x/" + id,
        "content://com.rennoto.films.bookingfiles/00000000-0000-0000-0000-000000000000"}) {
      assertNull(other, provider.getType(Uri.parse(other)));
      try (Cursor none = provider.query(Uri.parse(other), null, null, null, null)) {
        assertFalse(none.moveToFirst());
      }
    }
    // The share is served for reading only: rw mode fails, and insert, update and delete are
    // refused.
    assertThrows(FileNotFoundException.class, () -> provider.openFile(uri, "rw"));
    assertThrows(UnsupportedOperationException.class, () -> provider.insert(uri, null));
    assertThrows(UnsupportedOperationException.class, () -> provider.update(uri, null, null, null));
    assertThrows(UnsupportedOperationException.class, () -> provider.delete(uri, null, null));
  }
}
