/*
 * Runs TeamPush.restore once when the app process starts, before its activities are created.
 */
package com.rennoto.films;

import android.app.Application;

public final class TeamApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    // Recreate notification channels and Firebase from the saved config.
    TeamPush.restore(this);
  }
}
