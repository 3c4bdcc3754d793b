/*
 * An image view that forces a square measured size. The side is its measured height by default, or
 * its width, chosen by a layout attribute or by setSquareOn.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import tv.soldevik.solo.R;

public class SquareImageView extends ImageView {

    private final String TAG = "SquareImageView";

    public static final int SQUARE_ON_WIDTH = 0;
    public static final int SQUARE_ON_HEIGHT = 1;

    private int mSquareOn = SQUARE_ON_HEIGHT;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SquareImageView,
                0, 0);
        try {
            // A missing attribute falls back to height, and the typed array is recycled even if
            // reading fails.
            mSquareOn = a.getInteger(R.styleable.SquareImageView_squareOn, SquareImageView.SQUARE_ON_HEIGHT);
        } finally {
            a.recycle();
        }
    }

    /**
     * Any value other than SQUARE_ON_HEIGHT squares on width, and no new layout is requested here.
     */
    public void setSquareOn(int side){
        mSquareOn = side;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The normal measure runs first and is then overridden, so 300x120 on height becomes
        // 120x120.
        if (mSquareOn == SQUARE_ON_HEIGHT) {
            setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
        }
        else {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

}//class
