/*
 * Receives touch gestures: moves with pointer count, start and end, pinch scaling, and fling
 * velocities.
 */
package tv.soldevik.solo.interfaces;

public interface OnTouchListener {

    void onTouchMove(float x, float y, int pointerCount);
    void onTouchStart(float x, float y);
    void onTouchEnd();

    void onScale(float scale);
    void onScaleBegin();
    void onScaleEnd();

    void onFling(float velocityX, float velocityY);
}
