package tv.soldevik.solo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import tv.soldevik.solo.R;

public class TrimBackgroundView extends View {
    private static final String TAG = "TrimBGView";

    public static final int MSG_INVALIDATE = 0;

    private int mViewWidth;
    private int mViewHeight;

    private RectF mBorderRect;
    private Paint mSelectedLinePaint;
    private Paint mBorderLinePaint;
    private float mRoundedCorner;
    private float mBorderPaddingHorizontal;
    private float mBorderPaddingVertical;
    private int mStartPos;
    private int mEndPos;

    private ArrayList<Bitmap> mFrames = new ArrayList<Bitmap>();
    private Matrix mMatrix = new Matrix();
    private Paint mBitmapPaint;

    private int mOneBitmapWidth;
    private int mOneBitmapHeight;

    // Clip drawable to a rounded corners rectangle
    private Path mClipPath;


    public TrimBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrimBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TrimBackgroundView(Context context) {
        super(context);
        init();
    }

    private void init() {
        Log.d(TAG, "init");
        Resources r = getResources();

        // transparent part of the selected region
        mSelectedLinePaint = new Paint();
        mSelectedLinePaint.setAntiAlias(false);
        mSelectedLinePaint.setColor(r.getColor(R.color.trim_bg_overlay_color));

        // border of selected region
        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(true);
        mBorderLinePaint.setStrokeWidth(r.getDimension(R.dimen.trim_bg_border_width));
        mBorderLinePaint.setColor(r.getColor(R.color.trim_bg_border_color));
        mBorderLinePaint.setStyle(Paint.Style.STROKE);
        mRoundedCorner = r.getDimension(R.dimen.trim_bg_corner_radius);

        // init edit frames
        mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mBorderPaddingHorizontal = r.getDimension(R.dimen.trim_bg_lines_padding_horizontal);
        mBorderPaddingVertical = r.getDimension(R.dimen.trim_bg_lines_padding_vertical);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        // Space left for frames after padding on both sides. For example, 400 px wide with 10 px
        // padding gives 380.
        mViewWidth = (int) (getMeasuredWidth() - (mBorderPaddingHorizontal * 2));
        mViewHeight = (int) (getMeasuredHeight() - (mBorderPaddingVertical * 2));
    }

    public void setStartPos(int start) {
        mStartPos = start;
        updateDisplay();
    }

    public void setEndPos(int end) {
        mEndPos = end;
        updateDisplay();
    }

    private void updateDisplay() {
        // Start and end are view x pixels, inset by the horizontal padding. Height comes from
        // getHeight, so it is 0 before layout.
        mBorderRect = new RectF(
                mStartPos + mBorderPaddingHorizontal, mBorderPaddingVertical,
                mEndPos - mBorderPaddingHorizontal, getHeight() - mBorderPaddingVertical);
        // Invalidation goes through the main-looper handler, so these setters can be called off
        // the UI thread.
        mUiHandler.sendEmptyMessage(MSG_INVALIDATE);


        // Clip drawable to a rounded corners rectangle
        mClipPath = new Path();
        // onDraw needs mClipPath and mBorderRect, so setStartPos, setEndPos or clearFrames must run
        // before the first draw. The path uses the size at the time of that call.
        mClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRoundedCorner * 2, mRoundedCorner * 2, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Clipping keeps the frames from showing past the rounded corners.
        canvas.clipPath(mClipPath);

        // Draw frames in this view
        synchronized (mFrames) {
            for (int i=0; i<mFrames.size(); i++) {
                mMatrix.reset();
                // Frame i starts at i * width + padding. For example, width 48, i = 2, padding 10
                // gives x = 106.
                mMatrix.postTranslate(mOneBitmapWidth * i + mBorderPaddingHorizontal, mBorderPaddingVertical);
                canvas.drawBitmap(mFrames.get(i), mMatrix,
                        mBitmapPaint);
            }
        }


        // The overlay fill is drawn first so the border stroke stays on top of it.
        canvas.drawRoundRect(mBorderRect, mRoundedCorner, mRoundedCorner, mSelectedLinePaint);
        canvas.drawRoundRect(mBorderRect, mRoundedCorner, mRoundedCorner, mBorderLinePaint);

    }

    public void setFrame(int frameNum, Bitmap bitmap) {
        Log.d(TAG, "frameNum #" + frameNum + " bitmap: " + bitmap + " w: " + bitmap.getWidth() + " h: " + bitmap.getHeight());

        // The strip is sized for eight frames. For example, 380 / 8 = 47.5 rounds to 48. It is
        // recomputed from the current size on each call.
        mOneBitmapWidth = Math.round(mViewWidth / 8.0f);
        mOneBitmapHeight = mViewHeight;
        int leftCrop = 0;
        int topCrop = 0;

        // Scale the bitmap up or down and center it appropriately to maintain aspect ratio
        Bitmap scaledBitmap;
        // A frame wider than the cell is scaled to the strip height and cropped at its center. For
        // example, 1920x1080 scaled to height 100 becomes 177x100, so leftCrop = 88 - 24 = 64.
        if (bitmap.getWidth() * mOneBitmapHeight >= bitmap.getHeight() * mOneBitmapWidth) {
            scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    bitmap.getWidth() * mOneBitmapHeight / bitmap.getHeight(),
                    mOneBitmapHeight,
                    true);
            leftCrop = scaledBitmap.getWidth() / 2 - mOneBitmapWidth / 2;
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    mOneBitmapWidth,
                    bitmap.getHeight() *  mOneBitmapWidth / bitmap.getWidth(),
                    true);
            // A frame taller than the cell is scaled to the cell width and cropped at its vertical
            // center.
            topCrop = scaledBitmap.getHeight() / 2 - mOneBitmapHeight / 2;
        }

        // Crop the newly scaled bitmap to 'show' thumbnails properly (and fill up the view horizontally)
        Bitmap oneBitmap = Bitmap.createBitmap(
                scaledBitmap,
                leftCrop,
                topCrop,
                mOneBitmapWidth,
                mOneBitmapHeight);
        // Frames are placed in call order; frameNum is only logged.
        synchronized (mFrames) {
            mFrames.add(oneBitmap);
        }

        // Clean up
        bitmap.recycle();
        scaledBitmap.recycle();

        mUiHandler.sendEmptyMessage(MSG_INVALIDATE);
    }

    public void clearFrames() {
        // Frames are recycled before the list is cleared, so they cannot be reused afterwards. The
        // list is locked, as onDraw reads it on the UI thread while this may run on another.
        synchronized (mFrames) {
            for (Bitmap bitmap : mFrames) {
                bitmap.recycle();
            }
            mFrames.clear();
        }
        updateDisplay();
    }

    private Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INVALIDATE:
                    TrimBackgroundView.this.invalidate();
                    return;
                default:
                    return;
            }
        }
    };
}
