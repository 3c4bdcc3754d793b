/*
 * Immutable holder of a single restart flag, fixed at construction.
 */
package tv.soldevik.solo.events;

public class VideoPlayEvent {

    private final boolean mRestart;

    public VideoPlayEvent(boolean restart) {
        mRestart = restart;
    }

    public boolean isRestart() {
        return mRestart;
    }
}
