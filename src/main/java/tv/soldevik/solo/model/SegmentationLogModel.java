/*
 * Timing record for one segmentation job, identified by a record type and a file UUID that are
 * both fixed at construction. Upload and download times are in whole seconds, start at 0 and are
 * filled in later through the setters.
 */
package tv.soldevik.solo.model;

import java.util.UUID;

public class SegmentationLogModel {
    private final int mRecordType;
    private final UUID mFileUUID;
    private int mUploadTimeSec;
    private int mDownloadTimeSec;

    public SegmentationLogModel(int recordType, UUID fileUUID) {
        mRecordType = recordType;
        mFileUUID = fileUUID;
    }

    public int getRecordType() {
        return mRecordType;
    }

    public int getUploadTimeSec() {
        return mUploadTimeSec;
    }

    public void setUploadTimeSec(int uploadTimeSec) {
        this.mUploadTimeSec = uploadTimeSec;
    }

    public int getDownloadTimeSec() {
        return mDownloadTimeSec;
    }

    public void setDownloadTimeSec(int downloadTimeSec) {
        this.mDownloadTimeSec = downloadTimeSec;
    }
}
