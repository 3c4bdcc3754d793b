/*
 * Immutable record of one video frame: its video type, its frame number and its bitmap. The bitmap
 * is stored by reference, so recycling it elsewhere also affects this model.
 */
package tv.soldevik.solo.model;

import android.graphics.Bitmap;

import tv.soldevik.solo.enums.VideoType;

public class VideoFrameModel {
    private final int mFrameNum;
    private final Bitmap mFrameBitmap;
    private final VideoType mType;

    public VideoFrameModel(VideoType type, int frameNum, Bitmap frameBitmap) {
        mFrameNum = frameNum;
        mFrameBitmap = frameBitmap;
        mType = type;
    }


    public int getFrameNum() {
        return mFrameNum;
    }

    public Bitmap getFrameBitmap() {
        return mFrameBitmap;
    }

    public VideoType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "VideoFrameModel{" +
                "mFrameNum=" + mFrameNum +
                ", mFrameBitmap=" + mFrameBitmap +
                ", mType=" + mType +
                '}';
    }
}
