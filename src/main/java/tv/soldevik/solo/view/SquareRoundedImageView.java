/*
 * Measures itself as a square from its width and clips the picture to a rounded rectangle within
 * its padding. The clip path is rebuilt only in onSizeChanged and reused on every draw. The
 * background is drawn before onDraw and outside the clip, so it keeps square corners.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * An ImageView as tall as it is wide whose picture is drawn with rounded corners inside its
 * padding; the background (the selection frame of the lists) stays square.
 */
public class SquareRoundedImageView extends ImageView {

    private static final float CORNER_RADIUS_DP = 6f;

    private final Path mClipPath = new Path();
    private final RectF mClipRect = new RectF();
    /**
     * Radius in pixels: 6 dp at a density of 3 gives 18 px.
     */
    private float mCornerRadius;

    public SquareRoundedImageView(Context context) {
        super(context);
        init(context);
    }

    public SquareRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SquareRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS_DP,
                context.getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width decides, so the cells of a grid come out square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored after measuring: a 200 px wide column cell measures 200 x
        // 200.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The clip follows the padding, so the rounded picture sits inside the square frame the
        // background draws around it.
        mClipRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        mClipPath.reset();
        mClipPath.addRoundRect(mClipRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring to the saved count keeps the clip from affecting anything drawn after onDraw.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
