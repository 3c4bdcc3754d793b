/*
 * Draws a left-filled bar whose length follows the clock while running, plus a narrow marker that
 * ends at each point where a run was stopped. start records the base progress and the uptime at
 * the segment's beginning. A main-looper Handler then reruns updateProgress every mUpdateTimeMS.
 * stop takes a last reading, cancels the loop and stores a marker. updateProgress is the only
 * place that advances progress from the clock, notifies the listener and raises the one-time max
 * report, and clear resets everything including that report flag.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Segmented recording bar: between start and stop the progress grows with the time passed (in the
 * unit of the max progress, ms for CameraFragment), each stop leaves a pause marker at the end of
 * its segment, and the listener hears once when the max progress is reached.
 */
public class CustomProgressBar extends View {
    public interface OnProgressChangeListener {
        void onProgressChange(CustomProgressBar customProgressBar, long progress);

        void onMaxProgressReached(CustomProgressBar customProgressBar, long progress);
    }

    private final Paint mProgressPaint = new Paint();
    private final Paint mPausePaint = new Paint();
    private final List<Long> mPauses = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnProgressChangeListener mListener;
    private long mMaxProgress = 100;
    private long mUpdateTimeMS = 10;
    private float mPauseBarWidth;
    private long mProgress;
    private long mSegmentStartProgress;
    private long mSegmentStartTime;
    private boolean mRunning;
    private boolean mMaxProgressReported;

    /**
     * Reposts itself only while running and before the max has been reported, so reaching the max
     * stops the ticking even if stop is never called; mRunning stays true, so a later stop still
     * adds a marker.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mRunning && !mMaxProgressReported) {
                mHandler.postDelayed(this, mUpdateTimeMS);
            }
        }
    };

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(long maxProgress) {
        mMaxProgress = maxProgress;
    }

    public void setUpdateTimeMS(long updateTimeMS) {
        mUpdateTimeMS = updateTimeMS;
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
    }

    public void setPauseColor(int color) {
        mPausePaint.setColor(color);
    }

    public void setPauseBarWidth(float width) {
        mPauseBarWidth = width;
    }

    public void setProgressChangeListener(OnProgressChangeListener listener) {
        mListener = listener;
    }

    public long getProgress() {
        return mProgress;
    }

    /**
     * Changes only the drawn value and notifies no listener; the next start takes it as the base
     * of its segment.
     */
    public void setProgress(long progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Starts a segment at the current progress.
     */
    public void start() {
        mRunning = true;
        // Progress is rebuilt from this base plus elapsed time instead of being summed per tick,
        // so late or skipped ticks cause no drift: a base of 3000 with 1500 ms passed reads 4500.
        mSegmentStartProgress = mProgress;
        mSegmentStartTime = SystemClock.uptimeMillis();
        // Removing any pending run first keeps a repeated start from leaving two loops ticking.
        mHandler.removeCallbacks(mUpdateRunnable);
        mHandler.postDelayed(mUpdateRunnable, mUpdateTimeMS);
    }

    /**
     * Ends the running segment and marks its end.
     */
    public void stop() {
        // A stop with no running segment adds no duplicate marker.
        if (!mRunning) {
            return;
        }
        // A final reading places the marker at the exact stop time rather than at the last tick.
        updateProgress();
        mRunning = false;
        mHandler.removeCallbacks(mUpdateRunnable);
        mPauses.add(mProgress);
        invalidate();
    }

    /**
     * Back to an empty bar: no segment, no markers, and the max can be reported again.
     */
    public void clear() {
        mRunning = false;
        mHandler.removeCallbacks(mUpdateRunnable);
        mPauses.clear();
        mProgress = 0;
        // Without this reset, a bar cleared after reaching the max would never report it again.
        mMaxProgressReported = false;
        invalidate();
    }

    private void updateProgress() {
        // Clamped at the max: with max 15000, base 14000 and 1200 ms passed, 15200 becomes 15000.
        mProgress = Math.min(mMaxProgress, mSegmentStartProgress + SystemClock.uptimeMillis() - mSegmentStartTime);
        invalidate();
        if (mListener != null) {
            mListener.onProgressChange(this, mProgress);
        }
        // Flagged before the call: the listener may stop the bar, which updates it once more.
        if (mProgress >= mMaxProgress && !mMaxProgressReported) {
            mMaxProgressReported = true;
            if (mListener != null) {
                mListener.onMaxProgressReached(this, mProgress);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pixels per progress unit. With width 1080 and max 15000, a marker at 5000 ends at x =
        // 360 and extends mPauseBarWidth to the left of it.
        float scale = (float) getWidth() / mMaxProgress;
        canvas.drawRect(0, 0, mProgress * scale, getHeight(), mProgressPaint);
        for (long pause : mPauses) {
            float x = pause * scale;
            canvas.drawRect(x - mPauseBarWidth, 0, x, getHeight(), mPausePaint);
        }
    }
}
