/*
 * Immutable wrapper around one VideoFrameModel, built the same way as the frame-grabbed-by-number
 * holder.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.model.VideoFrameModel;

public class VideoFrameGrabbedEvent {

    private final VideoFrameModel mVideoFrameModel;

    public VideoFrameGrabbedEvent(VideoFrameModel model) {
        mVideoFrameModel = model;
    }

    public VideoFrameModel getVideoFrameModel() {
        return mVideoFrameModel;
    }
}
