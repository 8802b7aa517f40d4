package com.rennoto.films;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as the app starts it, and its bridge as the page calls it. */
final class Page {
  static final String ORIGIN = "https://team.example.workers.dev";
  final MainActivity activity;
  final MainActivity.Bridge app;
  private final ShadowWebView web;

  Page() {
    AppHost.up();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = Shadows.shadowOf(AppHost.page(activity));
    app = (MainActivity.Bridge) web.getJavascriptInterface("AfApp");
  }

  /** The stand-in studio server's invite; the server starts once for the whole test run. */
  static synchronized String invite() throws Exception {
    if (System.getProperty("studio.test.invite") == null) {
      String invite = StudioServer.newInvite();
      StudioServer.start(443, invite);
      System.setProperty("studio.test.invite", invite);
    }
    return System.getProperty("studio.test.invite");
  }

  /** The value that last reached the page as afResult(name, value). */
  String reply(String name) throws Exception {
    AppHost.settle();
    String script = web.getLastEvaluatedJavascript();
    String prefix = "afResult(\"" + name + "\",";
    assertTrue(script, script != null && script.startsWith(prefix));
    return script.substring(prefix.length(), script.length() - 1);
  }

  JSONObject json(String name) throws Exception {
    return new JSONObject(reply(name));
  }

  JSONObject request(String operation, String input) throws Exception {
    app.request(operation, input);
    return json("request");
  }

  void join() throws Exception {
    app.join(ORIGIN, invite());
    assertTrue(json("join").getBoolean("ok"));
  }
}
