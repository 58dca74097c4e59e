/* Stand-in for Google Analytics' Tracker (not served): send logs the hit it is given. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("Tracker", "hit " + hit);
    }
}
