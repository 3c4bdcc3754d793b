/*
 * Callback pair for a surface recording: a file name or a failure message.
 */
package tv.soldevik.solo.listeners;

/**
 * Result of recording what a GL surface draws into a video file.
 */
public interface SurfaceRecordListener {
    void onSuccess(String fileName);

    void onFail(String message);
}
