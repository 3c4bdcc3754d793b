package com.r0adkll.slidr;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Small replacement for the Slidr library, which no registry serves: a swipe that starts at the
 * left edge of the activity and moves right over a third of its width finishes the activity.
 */
public final class Slidr {
    private static final float EDGE_FRACTION = 0.1f;
    private static final float DISTANCE_FRACTION = 1f / 3f;

    private Slidr() {
    }

    public static void attach(final Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        SlideLayout layout = new SlideLayout(activity);
        layout.addView(content);
        decor.addView(layout);
    }

    private static class SlideLayout extends FrameLayout {
        private final Activity mActivity;
        private final int mTouchSlop;
        private float mDownX = -1;

        SlideLayout(Activity activity) {
            super(activity);
            mActivity = activity;
            mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getX() <= getWidth() * EDGE_FRACTION ? event.getX() : -1;
            }
            // The swipe is taken from the children once it has moved past the touch slop.
            return mDownX >= 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && event.getX() - mDownX > mTouchSlop;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mDownX < 0) {
                return false;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP && event.getX() - mDownX > getWidth() * DISTANCE_FRACTION) {
                mActivity.finish();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mDownX = -1;
            }
            return true;
        }
    }
}
