/*
 * Wraps one MediaPlayer, reports its life to Listeners as integer states, and polls the playback
 * position on the main thread to report frame changes. prepare sets the source through the
 * RendererBuilder, reads its frame rate and then blocks in MediaPlayer.prepare. start and pause
 * begin and end a 10 ms poll that turns the position into a frame number. MediaPlayer's seek,
 * completion, error and video-size callbacks feed setState and the listeners, which hear a change
 * only when the state or playWhenReady differs.
 */
package tv.soldevik.solo.exo;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's player wrapper, on the platform's MediaPlayer. States use the numbers of the
 * ExoPlayer it once sat on. Callbacks come on the main thread.
 */
public class DemoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = DemoPlayer.class.getSimpleName();

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    /**
     * Used when the source states no frame rate.
     */
    private static final float DEFAULT_FRAME_RATE = 30f;
    /**
     * Shorter than any frame, so no shown frame is missed while playing.
     */
    private static final int FRAME_POLL_MS = 10;

    /**
     * Gives the player its source.
     */
    public interface RendererBuilder {
        void setDataSource(MediaPlayer player) throws IOException;

        /**
         * The frame rate the source states, or 0 when it states none.
         */
        float readFrameRate() throws IOException;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /**
     * MediaPlayer's info events (MediaPlayer.MEDIA_INFO_*).
     */
    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    /**
     * Errors the player goes on after.
     */
    public interface InternalErrorListener {
        void onInternalError(Exception e);
    }

    public interface OnFrameChangeListener {
        /**
         * @param frame the frame shown, from 0
         * @param pts   its time in microseconds
         */
        void onFrameChanged(int frame, long pts);
    }

    private final RendererBuilder mRendererBuilder;
    private final MediaPlayer mPlayer;
    /**
     * Copy-on-write, so listeners can be added while another thread iterates them in setState.
     */
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Uses the main looper, so the frame poll runs on the main thread whichever thread calls
     * start.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InfoListener mInfoListener;
    private InternalErrorListener mInternalErrorListener;
    private OnFrameChangeListener mFrameChangeListener;

    /**
     * Set from the thread that drives the player, read by the frame poll on the main thread.
     */
    private volatile int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private float mFrameRate = DEFAULT_FRAME_RATE;
    /**
     * -1 means no frame has been reported yet, so the next poll reports whatever frame it finds.
     */
    private int mLastFrame = -1;

    private final Runnable mFramePoll = new Runnable() {
        @Override
        public void run() {
            reportFrame();
            // Reposts itself; the chain ends only when removeCallbacks runs in start, pause,
            // release, completion or error.
            mHandler.postDelayed(this, FRAME_POLL_MS);
        }
    };

    public DemoPlayer(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        mInternalErrorListener = listener;
    }

    public void setOnFrameChangeListener(OnFrameChangeListener listener) {
        mFrameChangeListener = listener;
    }

    /**
     * Prepares synchronously; the player is ready when this returns.
     */
    public void prepare() throws IOException {
        // mPlayWhenReady is kept, and listeners hear PREPARING before the source is set.
        setState(mPlayWhenReady, STATE_PREPARING);
        mRendererBuilder.setDataSource(mPlayer);
        try {
            // A rate of 0 or a failed read leaves the rate unchanged: DEFAULT_FRAME_RATE, or
            // whatever an earlier prepare set.
            float frameRate = mRendererBuilder.readFrameRate();
            if (frameRate > 0) {
                mFrameRate = frameRate;
            }
        } catch (IOException e) {
            if (mInternalErrorListener != null) {
                mInternalErrorListener.onInternalError(e);
            }
        }
        // Blocks until the player is prepared; if it throws, the exception propagates and the
        // state stays PREPARING.
        mPlayer.prepare();
        setState(mPlayWhenReady, STATE_READY);
    }

    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    public void setVolume(float volume) {
        mPlayer.setVolume(volume, volume);
    }

    /**
     * The player buffers until the seek completes; frames are reported again from there.
     */
    public void seekTo(long positionMs) {
        // reportFrame skips while BUFFERING, so no frame is reported until onSeekComplete.
        setState(mPlayWhenReady, STATE_BUFFERING);
        mPlayer.seekTo((int) positionMs);
    }

    public void start() {
        mPlayer.start();
        // Starting again after the end returns the state to READY; otherwise the state is
        // unchanged and only playWhenReady becomes true.
        setState(true, mState == STATE_ENDED ? STATE_READY : mState);
        // Reset so the first poll reports the current frame even if its number equals the last one
        // reported.
        mLastFrame = -1;
        // Removed before posting, so repeated start calls never run two poll chains.
        mHandler.removeCallbacks(mFramePoll);
        mHandler.post(mFramePoll);
    }

    public void pause() {
        mPlayer.pause();
        mHandler.removeCallbacks(mFramePoll);
        // Only playWhenReady changes, so listeners hear the same state with the flag false.
        setState(false, mState);
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void release() {
        mHandler.removeCallbacks(mFramePoll);
        mPlayer.release();
    }

    private void reportFrame() {
        // Nothing is reported while a seek is pending or while no frame listener is set.
        if (mState == STATE_BUFFERING || mFrameChangeListener == null) {
            return;
        }
        long positionMs = mPlayer.getCurrentPosition();
        // For example, 1,050 ms at 30 fps gives 1050 * 30 / 1000 = 31.5, truncated to frame 31.
        int frame = (int) (positionMs * mFrameRate / 1000);
        if (frame != mLastFrame) {
            mLastFrame = frame;
            // pts is the position in milliseconds times 1000, so it has only millisecond
            // resolution.
            mFrameChangeListener.onFrameChanged(frame, positionMs * 1000);
        }
    }

    private void setState(boolean playWhenReady, int state) {
        // Skips repeats, so for example a seekTo while already BUFFERING notifies no one.
        if (playWhenReady == mPlayWhenReady && state == mState) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        mState = state;
        for (Listener listener : mListeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        setState(mPlayWhenReady, STATE_READY);
        // Forces a report of the frame at the new position, even if its number matches the old
        // one.
        mLastFrame = -1;
        reportFrame();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The poll stops here; a later start restarts it and moves the state from ENDED back to
        // READY.
        mHandler.removeCallbacks(mFramePoll);
        setState(mPlayWhenReady, STATE_ENDED);
    }

    /**
     * Handled here, so MediaPlayer does not report completion after an error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "onError what: " + what + " extra: " + extra);
        mHandler.removeCallbacks(mFramePoll);
        Exception e = new Exception("MediaPlayer error what: " + what + " extra: " + extra);
        for (Listener listener : mListeners) {
            listener.onError(e);
        }
        // Listeners hear onError before the state drops to IDLE.
        setState(mPlayWhenReady, STATE_IDLE);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mInfoListener != null) {
            mInfoListener.onInfo(what, extra);
        }
        // True only when a listener took the event, which tells MediaPlayer it was handled.
        return mInfoListener != null;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : mListeners) {
            // MediaPlayer gives no rotation or pixel ratio, so 0 degrees and square pixels are
            // passed on.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }
}
