/*
 * A focusable image marker that forwards its touch drags, focus gains and every redraw to one
 * optional listener, and converts its count start setting into a pixel offset inside its measured
 * width. Touch down asks for focus and then starts the drag; move and up report its progress and
 * end. With no listener set, touches and draws still work but nothing is reported.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

//TODO what should be in view and what in model...
public class MarkerView extends ImageView {
    public enum MarkerType {
        LEFT,
        RIGHT
    }
    public enum CountStartPosition {
        LEFT,
        RIGHT,
        CENTER
    }

    /**
     * Defaults to CENTER, so getCountStartPosition returns half the width unless a caller changes
     * it.
     */
    private CountStartPosition mCountStartPosition = CountStartPosition.CENTER;

    public interface MarkerListener {
        //got focus
        void markerFocus(MarkerView marker);
        //START of drag
        void markerTouchStart(MarkerView marker, float pos);
        //drag by pixel
        void markerTouchMove(MarkerView marker, float pos);
        //END of drag
        void markerTouchEnd(MarkerView marker);
        // call EVERY TIME on draw
        void markerDraw();
    }

    private MarkerType mType;

    private MarkerListener mListener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed so requestFocus on touch down can take focus and reach onFocusChanged.
        setFocusable(true);
        mListener = null;
    }

    public void setListener(MarkerListener listener){
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Positions sent to the listener are raw screen X values, not coordinates relative to this
        // view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Requested before markerTouchStart, so a marker that gains focus reports
                // markerFocus first.
                requestFocus();
                if(mListener != null)
                    mListener.markerTouchStart(this, event.getRawX());
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if(mListener != null)
                    mListener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                if(mListener != null)
                    mListener.markerTouchEnd(this);
                break;
        }
        // Every event is consumed, so this view keeps getting the rest of the gesture; other
        // actions such as cancel reach no listener.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Only gaining focus is reported, not losing it.
        if(gainFocus && mListener != null)
            mListener.markerFocus(this);
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mListener != null)
            mListener.markerDraw();
    }

    public MarkerType getType() {
        return mType;
    }

    public void setType(MarkerType type) {
        mType = type;
    }

    public void setCountStartPosition(CountStartPosition position){
        mCountStartPosition = position;
    }

    /**
     * Offset in pixels from the marker's left edge: LEFT gives 0, CENTER half the width by integer
     * division (41 gives 20), RIGHT the full width; before measuring, the width is 0.
     */
    public int getCountStartPosition(){
        int pos = 0;
        switch(mCountStartPosition){
            case CENTER:
                pos = this.getMeasuredWidth()/2;
                break;
            case RIGHT:
                pos = this.getMeasuredWidth();
                break;
            default:
                break;
        }
        return pos;
    }

}
