/*
 * Immutable holder of a RecordedFileModel, a frame number and a FrameMaskModel, all set in the
 * constructor and read only through getters.
 */
package tv.soldevik.solo.events;

import tv.soldevik.solo.model.FrameMaskModel;
import tv.soldevik.solo.model.RecordedFileModel;

public class FrameArriveForVideoPartEvent {

    private final RecordedFileModel mRecordedFileModel;
    private final int mFrameNum;
    private final FrameMaskModel mFrameMaskModel;

    public FrameArriveForVideoPartEvent(RecordedFileModel fileModel, int frameNum, FrameMaskModel maskModel) {
        mRecordedFileModel = fileModel;
        mFrameNum = frameNum;
        mFrameMaskModel = maskModel;
    }

    public int getFrameNum() {
        return mFrameNum;
    }

    public FrameMaskModel getFrameMaskModel() {
        return mFrameMaskModel;
    }

    public RecordedFileModel getRecordedFileModel() {
        return mRecordedFileModel;
    }

    @Override
    public String toString() {
        // Builds a debug string listing the frame number, mask and file in that order. Each model
        // appears through its own toString, and string concatenation prints a null field as
        // "null".
        return "FrameArriveForVideoPartEvent{" +
                "mFrameNum=" + mFrameNum +
                ", mFrameMaskModel=" + mFrameMaskModel +
                ", mRecordedFileModel=" + mRecordedFileModel +
                '}';
    }
}
