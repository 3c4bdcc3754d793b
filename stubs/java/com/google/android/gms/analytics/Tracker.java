package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker, which no registry serves: it logs the hits it is sent.
 */
public class Tracker {
    private static final String TAG = "Tracker";

    public void send(Map<String, String> hit) {
        Log.i(TAG, "send " + hit);
    }
}
