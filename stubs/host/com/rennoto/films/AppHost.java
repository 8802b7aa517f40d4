/*
 * The app's host here, in place of a device: Robolectric creates MainActivity, with the keystore
 * stand-in installed, and this prints what it shows. The page's script does not run in
 * Robolectric's WebView, so the host makes the page's bridge calls that -Dhost.calls lists
 * ("method arg ..." separated by ";") and prints what each returns and what reaches the page.
 * Run by name only: mvn test -Dtest=AppHost (see README).
 */
package com.rennoto.films;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public final class AppHost {
  /** Installs what a device has and the app's code expects: the Android keystore. */
  static void up() {
    AndroidKeyStoreStandIn.install();
  }

  /** Lets CloudSync.IO and the main looper run until both are idle. */
  static void settle() throws Exception {
    for (int round = 0; round < 8; round++) {
      CloudSync.IO.submit(() -> {}).get();
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static WebView page(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void run() throws Exception {
    up();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = Shadows.shadowOf(page(activity));
    System.out.println("Shown: " + activity.getTitle() + ", page " + web.getLastLoadedUrl());
    Object bridge = web.getJavascriptInterface("AfApp");
    for (String call : System.getProperty("host.calls", "").split(";")) {
      String[] words = call.trim().split(" +", -1);
      if (words[0].isEmpty()) continue;
      Object result = null;
      for (Method method : bridge.getClass().getMethods()) {
        if (!method.getName().equals(words[0]) || method.getParameterCount() != words.length - 1) {
          continue;
        }
        Object[] args = new Object[words.length - 1];
        for (int i = 0; i < args.length; i++) {
          args[i] = method.getParameterTypes()[i] == boolean.class
              ? (Object) Boolean.parseBoolean(words[i + 1]) : words[i + 1];
        }
        result = method.invoke(bridge, args);
      }
      settle();
      System.out.println("> " + call.trim() + (result == null ? "" : "\n  returns " + result)
          + "\n  page: " + web.getLastEvaluatedJavascript());
    }
  }
}
