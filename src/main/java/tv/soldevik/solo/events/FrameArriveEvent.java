/*
 * Immutable pairing of a frame number with a FrameMaskModel, both fixed at construction and
 * exposed only through getters.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.model.FrameMaskModel;

public class FrameArriveEvent {

    private final int mFrameNum;
    private final FrameMaskModel mFrameMaskModel;

    public FrameArriveEvent(int frameNum, FrameMaskModel maskModel) {
        mFrameNum = frameNum;
        mFrameMaskModel = maskModel;
    }

    public int getFrameNum() {
        return mFrameNum;
    }

    public FrameMaskModel getFrameMaskModel() {
        return mFrameMaskModel;
    }
}
