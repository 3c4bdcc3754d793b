/*
 * Turns a SoundFile's per-frame gains into one level per track pixel, then paints the part of the
 * track that the host scrolls into view. setVideoDuration must come before setSoundFile, and the
 * view must already be laid out, for the width to set the scale. setSoundFile then sets
 * mPixelsPerSecond, which maxPos and every conversion method use afterwards. The host moves the
 * window and the markers with setParameters and setPlayback and asks for redraws itself. onDraw
 * reads those fields, and touch input goes out through WaveformListener.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import tv.soldevik.solo.R;
import tv.soldevik.solo.audio.SoundFile;

/**
 * Draws the levels of a SoundFile from a scroll offset, the selection between start and end in
 * another colour and the playback position as a line. Positions are pixels of the whole track:
 * the view's width shows the video's duration (set before the sound file), or one pixel per
 * SoundFile frame when the width or the duration is not known yet. Touches and flings go to the
 * listener, and every draw tells it, so it can keep animating.
 */
public class WaveformView extends View {

    /**
     * The host implements this. waveformDraw comes after every onDraw, even before a sound file is
     * set. A fling's up event is reported as waveformFling instead of waveformTouchEnd.
     */
    public interface WaveformListener {
        void waveformDraw();

        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);
    }

    private final Paint mSelectedPaint = new Paint();
    private final Paint mUnselectedPaint = new Paint();
    private final Paint mPlaybackPaint = new Paint();
    private final GestureDetector mGestureDetector;

    private WaveformListener mListener;
    /**
     * In seconds, since width divided by it gives pixels per second. It stays 0 until set, which
     * keeps the frame scale in use.
     */
    private float mVideoDuration;
    /**
     * Stays 0 until setSoundFile. Until then secondsToPixels and millisecsToPixels return 0, and
     * pixelsToSeconds returns 0 rather than dividing by zero.
     */
    private double mPixelsPerSecond;
    /**
     * Level of each pixel of the track, 0..1; null until a sound file is set.
     */
    private float[] mHeights;
    /**
     * Equals the length of mHeights after setSoundFile, and 0 after clearSoundFile.
     */
    private int mMaxPos;
    /**
     * Selection in track pixels, half-open: pixels from mSelectionStart up to but not including
     * mSelectionEnd use mSelectedPaint.
     */
    private int mSelectionStart;
    private int mSelectionEnd;
    /**
     * The track pixel shown at the view's left edge; a negative value leaves that many columns
     * blank on the left.
     */
    private int mOffset;
    /**
     * The track pixel of the playback line; -1 keeps the line hidden while mOffset is 0 or more.
     */
    private int mPlaybackPos = -1;

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectedPaint.setColor(ContextCompat.getColor(context, R.color.waveform_selected_color));
        mUnselectedPaint.setColor(ContextCompat.getColor(context, R.color.waveform_unselected_color));
        mPlaybackPaint.setColor(ContextCompat.getColor(context, R.color.waveform_playback_color));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mListener != null) {
                    mListener.waveformFling(velocityX);
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public void setVideoDuration(float videoDuration) {
        mVideoDuration = videoDuration;
    }

    /**
     * Fixes the scale from the current width and the video duration, and takes the levels of the
     * frames decoded so far.
     */
    public void setSoundFile(SoundFile soundFile) {
        int numFrames = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        // Frames per second of the decoded audio; for example, 44100 Hz with 1024 samples a frame
        // gives about 43.07.
        double framesPerSecond = (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
        // getWidth is 0 before layout, and then the scale falls back to one pixel per frame.
        if (getWidth() > 0 && mVideoDuration > 0) {
            // For example, a 1080 px wide view and a 10 s video give 108 px per second.
            mPixelsPerSecond = getWidth() / mVideoDuration;
        } else {
            mPixelsPerSecond = framesPerSecond;
        }
        // At 108 px/s a 12.0 s track gives 1296 pixels, rounded to the nearest pixel by
        // secondsToPixels.
        mMaxPos = secondsToPixels(soundFile.getDuration());

        // Starting at 1 keeps the division below from being by zero, so an all-silent track gives
        // levels of 0.
        int maxGain = 1;
        for (int i = 0; i < numFrames; i++) {
            maxGain = Math.max(maxGain, gains[i]);
        }
        // At 43.07 frames/s and 108 px/s this is about 0.4, so neighbouring pixels read the same
        // frame; at one pixel per frame it is exactly 1.
        double framesPerPixel = framesPerSecond / mPixelsPerSecond;
        float[] heights = new float[mMaxPos];
        // each pixel shows the loudest frame it covers; frames not decoded yet stay flat
        for (int x = 0; x < mMaxPos; x++) {
            int first = (int) (x * framesPerPixel);
            // At 0.4 frames per pixel, pixel 3 gets first = 1 and (int) 1.6 = 1, so max(first + 1,
            // ...) widens the range to frame 1 alone. The min with numFrames stops at the last
            // decoded frame, so a pixel beyond it reads none.
            int last = Math.min(Math.max(first + 1, (int) ((x + 1) * framesPerPixel)), numFrames);
            int gain = 0;
            for (int f = first; f < last; f++) {
                gain = Math.max(gain, gains[f]);
            }
            heights[x] = (float) gain / maxGain;
        }
        // mHeights changes only once the whole new array is filled.
        mHeights = heights;
    }

    public void clearSoundFile() {
        // mPixelsPerSecond is kept, so the conversion methods still answer on the last scale.
        mHeights = null;
        mMaxPos = 0;
    }

    public boolean isInitialized() {
        return mHeights != null;
    }

    /**
     * Width of the whole track in pixels.
     */
    public int maxPos() {
        return mMaxPos;
    }

    public int secondsToPixels(double seconds) {
        // Rounds to the nearest pixel: 0.3 s at 108 px/s is 32.4, plus 0.5 gives 32.9, which
        // truncates to 32.
        return (int) (seconds * mPixelsPerSecond + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return mPixelsPerSecond > 0 ? pixels / mPixelsPerSecond : 0;
    }

    public int millisecsToPixels(int msecs) {
        // Same rounding on milliseconds: 2505 ms at 108 px/s is 270.54, plus 0.5 gives 271.04, so
        // 271.
        return (int) (msecs * mPixelsPerSecond / 1000.0 + 0.5);
    }

    public int msToPixels(int msecs) {
        return millisecsToPixels(msecs);
    }

    /**
     * Only stores the values; nothing is redrawn until the host invalidates.
     */
    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    /**
     * Redraws after delayMs on the main thread.
     */
    public void postInvalidate(int delayMs) {
        postInvalidateDelayed(delayMs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the gesture detector first. It returns true for a fling, and that
        // event then goes no further.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        // Returns true even without a listener, so the view keeps receiving the rest of the
        // gesture.
        if (mListener == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                mListener.waveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] heights = mHeights;
        if (heights != null) {
            int width = getMeasuredWidth();
            float center = getMeasuredHeight() / 2f;
            // View column x shows track pixel mOffset + x. Columns before the track's start are
            // skipped, and the loop ends at the track's last pixel.
            for (int x = 0; x < width; x++) {
                int pos = mOffset + x;
                if (pos < 0) {
                    continue;
                }
                if (pos >= heights.length) {
                    break;
                }
                Paint paint = pos >= mSelectionStart && pos < mSelectionEnd ? mSelectedPaint : mUnselectedPaint;
                // Half the line's height: a level of 0.5 in a 200 px tall view spans 50 to 151.
                // The +1 below gives a silent pixel a 1 px line at the centre.
                float half = heights[pos] * center;
                canvas.drawLine(x, center - half, x, center + half + 1, paint);
            }
            // Drawn only when the position falls inside the visible window, at view column
            // mPlaybackPos - mOffset.
            if (mPlaybackPos >= mOffset && mPlaybackPos < mOffset + width) {
                canvas.drawLine(mPlaybackPos - mOffset, 0, mPlaybackPos - mOffset, getMeasuredHeight(), mPlaybackPaint);
            }
        }
        // Called on every draw, so the host can step its animation and ask for the next frame.
        if (mListener != null) {
            mListener.waveformDraw();
        }
    }
}
