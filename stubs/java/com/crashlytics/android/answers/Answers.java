package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for the Answers analytics SDK, which no registry serves: it logs the events it is given.
 */
public final class Answers {
    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs here; real Answers uploads the event.
     */
    public void logShare(ShareEvent event) {
        Log.i(TAG, "share " + event.getAttributes());
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.getName() + " " + event.getAttributes());
    }
}
