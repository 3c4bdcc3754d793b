/*
 * Callback pair an ffmpeg run reports to, with one method per outcome.
 */
package tv.soldevik.solo.listeners;

/**
 * Result of one ffmpeg run, delivered on the main thread. Both carry ffmpeg's console output.
 */
public interface FFMpegSimpleListener {
    void onSuccess(String message);

    void onFail(String message);
}
