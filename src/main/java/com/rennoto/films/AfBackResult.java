/*
 * Forwards a string handed to this WebView ValueCallback straight to MainActivity.afBackResult on
 * the activity it was built with.
 */
package com.rennoto.films;

import android.webkit.ValueCallback;

final class AfBackResult implements ValueCallback<String> {
    private final MainActivity activity;
    AfBackResult(MainActivity activity) { this.activity = activity; }
    @Override public void onReceiveValue(String value) {
        activity.afBackResult(value);
    }
}
