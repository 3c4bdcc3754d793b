/*
 * Immutable holder of a Bitmap tagged with a VideoType. The constructor takes the type first,
 * although the bitmap field is declared first.
 */
package tv.soldevik.solo.events;

import android.graphics.Bitmap;

import tv.soldevik.solo.enums.VideoType;

public class FirstFrameBitmapFetchEvent {
    private final Bitmap mFirstFrameBitmap;
    private final VideoType mVideoType;

    public FirstFrameBitmapFetchEvent(VideoType type, Bitmap frameBitmap) {
        mFirstFrameBitmap = frameBitmap;
        mVideoType = type;
    }

    public Bitmap getFirstFrameBitmap() {
        return mFirstFrameBitmap;
    }

    public VideoType getVideoType() {
        return mVideoType;
    }

}
