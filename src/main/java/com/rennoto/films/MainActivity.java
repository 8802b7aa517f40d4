/*
 * The app's start: an Activity holding a WebView that shows the page from assets/index.html. The
 * page reaches the app's classes through the AfApp bridge, and replies go back to it on the main
 * thread as afResult(name, value). Back asks the page through afBack(), and an intent with
 * type=chat (a chat alert) opens the page's chat.
 */
package com.rennoto.films;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Set in onCreate; onNewIntent, onBackPressed and reply all use it, so they rely on onCreate
   * having run first.
   */
  private WebView web;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // Added before loadUrl because a WebView exposes a new interface only to pages loaded after it
    // is added, so the first load already sees AfApp.
    web.addJavascriptInterface(new Bridge(), "AfApp");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html" + (chat(getIntent()) ? "#chat" : ""));
    if (Build.VERSION.SDK_INT >= 33) AfModernBack.register(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // The page is already loaded here, so the chat opens by script and the page is not reloaded
    // with #chat.
    if (chat(intent)) web.evaluateJavascript("afOpenChat()", null);
  }

  private static boolean chat(Intent intent) {
    return "chat".equals(intent.getStringExtra("type"));
  }

  @Override
  public void onBackPressed() {
    // Nothing is finished here; the activity only decides once the script's value reaches
    // AfBackResult on the main thread.
    web.evaluateJavascript("afBack()", new AfBackResult(this));
  }

  /** The page answers true when it took the back itself; anything else leaves the page. */
  void afBackResult(String value) {
    // The value arrives as JSON text, so a page that returns the string "true" yields "\"true\""
    // with its quotes and still finishes, and only the boolean true stays.
    if (!"true".equals(value)) finish();
  }

  private void reply(String name, String value) {
    // name is quoted here but value is pasted in raw, so callers must pass JavaScript-ready text
    // such as JSON or a quoted string; runOnUiThread is needed because cloud calls this from
    // CloudSync.IO.
    runOnUiThread(() -> web.evaluateJavascript(
        "afResult(" + JSONObject.quote(name) + "," + value + ")", null));
  }

  private void cloud(String name, Callable<JSONObject> work) {
    // The bridge method returns at once and the result reaches the page later as afResult, so slow
    // network work never holds the bridge thread.
    CloudSync.IO.execute(() -> {
      JSONObject result;
      try {
        result = work.call();
      } catch (Exception error) {
        // Any exception, checked or unchecked, becomes CloudSync.fail's JSON, so a failed call
        // still gets a reply under its name.
        result = CloudSync.fail(error);
      }
      reply(name, result.toString());
    });
  }

  /** What the page calls, as window.AfApp. */
  final class Bridge {
    private final CloudSync sync = new CloudSync(MainActivity.this);

    @JavascriptInterface
    public void join(String origin, String invite) {
      cloud("join", () -> sync.join(origin, invite));
    }

    @JavascriptInterface
    public void connect(String origin, String code) {
      cloud("connect", () -> sync.connect(origin, code));
    }

    @JavascriptInterface
    public void request(String operation, String input) {
      cloud("request", () -> sync.request(operation, input));
    }

    @JavascriptInterface
    public String state() {
      return sync.state();
    }

    @JavascriptInterface
    public boolean saveState(String value) {
      return sync.saveState(value);
    }

    @JavascriptInterface
    public void register(boolean force) {
      // The status is quoted as a JS string, so the page runs, for example,
      // afResult("register","enabled").
      TeamPush.register(MainActivity.this, force,
          status -> reply("register", JSONObject.quote(status)));
    }

    @JavascriptInterface
    public void registerChat(boolean force) {
      TeamPush.registerChat(MainActivity.this, force,
          status -> reply("registerChat", JSONObject.quote(status)));
    }

    @JavascriptInterface
    public String localStatus() {
      return TeamPush.localStatus(MainActivity.this);
    }

    @JavascriptInterface
    public void reminders(String json) {
      ReminderReceiver.update(MainActivity.this, json);
    }

    @JavascriptInterface
    public void testReminder() {
      ReminderReceiver.test(MainActivity.this);
    }

    @JavascriptInterface
    public void chatRead(String readId, boolean includeGeneral) {
      AfChatAlerts.clear(MainActivity.this, readId, includeGeneral);
    }

    /** Writes the team-join JSON to cache/team-shares and sends it through BookingShareProvider. */
    @JavascriptInterface
    public boolean share(String json) {
      String id = UUID.randomUUID().toString();
      File dir = new File(getCacheDir(), "team-shares");
      try {
        Files.createDirectories(dir.toPath());
        Files.write(new File(dir, id + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
      } catch (IOException | RuntimeException error) {
        // A failed write returns false before any intent is built, so no chooser opens for a file
        // that isn't there.
        return false;
      }
      Uri uri = Uri.parse("content://" + getPackageName() + ".bookingfiles/" + id);
      Intent send = new Intent(Intent.ACTION_SEND).setType("application/json")
          .putExtra(Intent.EXTRA_STREAM, uri)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Putting the URI in ClipData as well lets FLAG_GRANT_READ_URI_PERMISSION reach whichever
      // app is picked in the chooser.
      send.setClipData(ClipData.newRawUri("Studio-Join", uri));
      // Bridge methods run off the main thread, so starting the chooser is posted to it.
      runOnUiThread(() -> startActivity(Intent.createChooser(send, "Team join फ़ाइल भेजें")));
      return true;
    }
  }
}
