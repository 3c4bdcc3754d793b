/*
 * Implements the player's three listener interfaces by writing each event to the log, with the
 * seconds since the session start shown to two decimals. startSession should be called first;
 * until then the start time is 0, so the times shown are measured from boot.
 */
package tv.soldevik.solo.exo;

import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

/**
 * Logs the player's events with the time since startSession.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    private long mSessionStartTimeMs;

    public void startSession() {
        mSessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        // The state is logged as its integer value, one of DemoPlayer's STATE_ constants.
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + state + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + unappliedRotationDegrees + ", "
                + pixelWidthHeightRatio + "]");
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTimeString() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onInternalError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTimeString() + "]", e);
    }

    private String getSessionTimeString() {
        // For example, 1,234 ms after startSession prints 1.23; Locale.US keeps the decimal point
        // a dot whatever the device's locale.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - mSessionStartTimeMs) / 1000f);
    }
}
