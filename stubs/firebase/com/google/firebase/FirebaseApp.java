/*
 * Stand-in for Firebase's FirebaseApp: keeps the one default app that initializeApp makes in this
 * process.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
  private static FirebaseApp instance;
  private final Context context;
  private final FirebaseOptions options;

  private FirebaseApp(Context context, FirebaseOptions options) {
    this.context = context;
    this.options = options;
  }

  /**
   * Only the default app can exist here, so getApps gives at most one app, unlike Firebase, which
   * also keeps named apps.
   */
  public static synchronized List<FirebaseApp> getApps(Context context) {
    return instance == null ? Collections.emptyList() : Collections.singletonList(instance);
  }

  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    if (instance != null) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
    instance = new FirebaseApp(context.getApplicationContext(), options);
    return instance;
  }

  public static synchronized FirebaseApp getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
    }
    return instance;
  }

  public Context getApplicationContext() { return context; }
  public FirebaseOptions getOptions() { return options; }
}
