/*
 * Passes the platform's OnBackInvokedDispatcher callback on to MainActivity.onBackPressed.
 * register builds one callback and adds it at default priority, so it needs an API level that has
 * getOnBackInvokedDispatcher.
 */
package com.rennoto.films;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class AfModernBack implements OnBackInvokedCallback {
    private final MainActivity activity;
    private AfModernBack(MainActivity activity) { this.activity = activity; }
    static void register(MainActivity activity) {
        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, new AfModernBack(activity));
    }
    @Override public void onBackInvoked() { activity.onBackPressed(); }
}
