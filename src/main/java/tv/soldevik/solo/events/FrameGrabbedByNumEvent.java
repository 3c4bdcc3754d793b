/*
 * Immutable wrapper holding one VideoFrameModel, set in the constructor and returned by its
 * getter.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.model.VideoFrameModel;

public class FrameGrabbedByNumEvent {
    private final VideoFrameModel mVideoFrameModel;

    public FrameGrabbedByNumEvent(VideoFrameModel model) {
        mVideoFrameModel = model;
    }

    public VideoFrameModel getVideoFrameModel() {
        return mVideoFrameModel;
    }
}
