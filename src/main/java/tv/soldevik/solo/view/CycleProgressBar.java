/*
 * Animates a 270-degree arc by advancing its start angle in a runnable that reposts itself, and
 * redraws each time. The mSpinning flag alone decides whether frames keep coming and whether
 * anything is drawn. The arc is fitted to the padded area on every draw, so size and padding
 * changes need no extra handling.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import tv.soldevik.solo.R;

/**
 * A plain spinning arc inside the view's padding, shown while a filter preview renders or a
 * background downloads.
 */
public class CycleProgressBar extends View {

    private static final float SWEEP_ANGLE = 270f;
    /**
     * Degrees turned per frame: one turn a second at FRAME_MS.
     */
    private static final float STEP_ANGLE = 6f;
    private static final long FRAME_MS = 16;
    private static final float STROKE_WIDTH_DP = 3f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private float mStartAngle;
    private boolean mSpinning;

    /**
     * Posted on the view, so it waits while the view is detached and goes on once it is attached.
     */
    private final Runnable mSpinRunnable = new Runnable() {
        @Override
        public void run() {
            // Wrapping at 360 keeps the angle in range: 354 plus 6 gives 0.
            mStartAngle = (mStartAngle + STEP_ANGLE) % 360f;
            invalidate();
            // stopSpinning clears the flag and removes pending runs, so a run already executing
            // does not post another.
            if (mSpinning) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public CycleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP,
                context.getResources().getDisplayMetrics()));
        mPaint.setColor(context.getResources().getColor(R.color.accent_color));
    }

    public boolean isSpinning() {
        return mSpinning;
    }

    public void startSpinning() {
        // The guard keeps a second call from posting a second runnable, which would double the
        // turning speed.
        if (!mSpinning) {
            mSpinning = true;
            postDelayed(mSpinRunnable, FRAME_MS);
        }
    }

    public void stopSpinning() {
        mSpinning = false;
        removeCallbacks(mSpinRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stopped bar draws nothing, so it disappears without its visibility being changed.
        if (!mSpinning) {
            return;
        }
        // The largest square inside the padding, less half the stroke on each side.
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the arc's path, so half of it lies outside the radius: 48 by 40
        // px of content with an 8 px stroke gives (40 - 8) / 2 = 16.
        float radius = (Math.min(width, height) - mPaint.getStrokeWidth()) / 2f;
        // A view too small for the stroke skips drawing instead of building an inverted rectangle.
        if (radius <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        mArcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(mArcRect, mStartAngle, SWEEP_ANGLE, false, mPaint);
    }
}
