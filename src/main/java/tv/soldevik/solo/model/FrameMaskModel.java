/*
 * Holds a frame mask both as an ARGB pixel array and as a Bitmap. The two fields are set
 * independently, and neither setter updates the other.
 */
package tv.soldevik.solo.model;

import android.graphics.Bitmap;

public class FrameMaskModel {

    private int[] mARGBMask;
    private Bitmap mMaskBitmap;

    public FrameMaskModel(int[] argbMask) {
        this.mARGBMask = argbMask;
    }

    public int[] getARGBMask() {
        return mARGBMask;
    }

    public void setARGBMask(int[] argbMask) {
        this.mARGBMask = argbMask;
    }


    public Bitmap getMaskBitmap() {
        return mMaskBitmap;
    }

    public void setMaskBitmap(Bitmap maskBitmap) {
        this.mMaskBitmap = maskBitmap;
    }



    /**
     * Reads the array length, so the ARGB mask must be non-null when this is called.
     */
    @Override
    public String
    toString() {
        return "FrameMaskModel{" +
                ", mMaskBitmap=" + mMaskBitmap +
                ", mARGBMask.size=" + mARGBMask.length +
                '}';
    }
}
