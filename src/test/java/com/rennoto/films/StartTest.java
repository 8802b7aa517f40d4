/*
 * Checks app start under Robolectric: the notification channels, the page load with its AfApp
 * bridge, back handled through the page's answer, and how a chat intent opens the chat on a cold
 * start and in a running activity.
 */
package com.rennoto.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startMakesChannelsAndLoadsThePageWithItsBridge() {
    NotificationManager manager = RuntimeEnvironment.getApplication()
        .getSystemService(NotificationManager.class);
    // The channels exist before any activity is built, so they are made when the application
    // starts, not by MainActivity.
    assertNotNull(manager.getNotificationChannel(TeamPush.CHANNEL));
    assertNotNull(manager.getNotificationChannel(TeamPush.CHAT_CHANNEL));
    assertNotNull(manager.getNotificationChannel(ReminderReceiver.CHANNEL));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = Shadows.shadowOf(AppHost.page(activity));
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    assertNotNull(web.getJavascriptInterface("AfApp"));
    assertEquals("Example Studio", activity.getTitle().toString());
  }

  @Test
  public void backAsksThePageAndLeavesOnlyWhenThePageDidNotTakeIt() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.onBackPressed();
    assertEquals("afBack()", Shadows.shadowOf(AppHost.page(activity)).getLastEvaluatedJavascript());
    // Each answer gets its own AfBackResult: "true" keeps the activity open and "false" finishes
    // it.
    new AfBackResult(activity).onReceiveValue("true");
    assertFalse(activity.isFinishing());
    new AfBackResult(activity).onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void chatAlertIntentOpensThePageChat() {
    Intent chat = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("type", "chat");
    // On a cold start the chat extra shows up as the #chat fragment of the loaded URL.
    ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, chat).setup();
    assertEquals("file:///android_asset/index.html#chat",
        Shadows.shadowOf(AppHost.page(cold.get())).getLastLoadedUrl());

    ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
    // A running activity is not reloaded; the new intent leads to afOpenChat() being evaluated
    // instead.
    running.newIntent(chat);
    assertEquals("afOpenChat()",
        Shadows.shadowOf(AppHost.page(running.get())).getLastEvaluatedJavascript());
  }
}
