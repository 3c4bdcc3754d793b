/*
 * Tracks one recorded video through its recorded, transcoded and server-ready file names, its
 * UUID, frame count, duration text, frame rate, starting frame offset and an upload flag. It
 * implements Parcelable so it can be passed between Android components. writeToParcel and the
 * private Parcel constructor handle the same fields in the same order, and CREATOR rebuilds
 * instances from a Parcel.
 */
package tv.soldevik.solo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import tv.soldevik.solo.utils.Utils;

public class RecordedFileModel implements Parcelable {
    private static final String FIELD_FILE_NAME = "mRecordedFileName";
    private static final String FIELD_FILE_UUID = "mFileUUID";
    private static final String FIELD_FRAMES_COUNT = "mFramesCount";
    private static final String FIELD_VIDEO_DURATION = "mVideoDuration";
    private static final String FIELD_START_NUM_FROM_FRAME = "mStartNumFromFrame";
    private String mRecordedFileName;
    private String mTranscodedFileName;
    private String mServerReadyFileName;
    private double mVideoFPS;
    private UUID mFileUUID;
    private int mFramesCount = 0;
    /**
     * Duration is kept as text and is turned into milliseconds only by getVideoDurationMS.
     */
    private String mVideoDuration = "";
    /**
     * Global number of this video's first frame; getGlobalFrameNum adds it to a local frame
     * number.
     */
    private int mStartNumFromFrame = 0;

    private boolean mNeedToUpload;

    public RecordedFileModel() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: UUID, the three file names, frame
     * count, duration, start frame, FPS, then the upload flag. Any mismatch shifts every later
     * field.
     */
    private RecordedFileModel(Parcel parcel) {
        mFileUUID = (UUID) parcel.readSerializable();
        mRecordedFileName = parcel.readString();
        mTranscodedFileName = parcel.readString();
        mServerReadyFileName = parcel.readString();
        mFramesCount = parcel.readInt();
        mVideoDuration = parcel.readString();
        mStartNumFromFrame = parcel.readInt();
        mVideoFPS = parcel.readDouble();
        // The boolean travels as an int, 1 for true and 0 for false.
        mNeedToUpload = parcel.readInt() == 1;
    }

    /**
     * writeToParcel writes no file descriptors, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mFileUUID);
        dest.writeString(mRecordedFileName);
        dest.writeString(mTranscodedFileName);
        dest.writeString(mServerReadyFileName);
        dest.writeInt(mFramesCount);
        dest.writeString(mVideoDuration);
        dest.writeInt(mStartNumFromFrame);
        dest.writeDouble(mVideoFPS);
        dest.writeInt(mNeedToUpload ? 1 : 0);
    }


    public RecordedFileModel(UUID fileUUID, String recordedFileName) {
        mFileUUID = fileUUID;
        mRecordedFileName = recordedFileName;
    }

    public UUID getFileUUID() {
        return mFileUUID;
    }

    public void setFileUUID(UUID fileUUID) {
        mFileUUID = fileUUID;
    }

    public String getRecordedFileName() {
        return mRecordedFileName;
    }

    public void setRecordedFileName(String recordedFileName) {
        mRecordedFileName = recordedFileName;
    }

    public String getTranscodedFileName() {
        return mTranscodedFileName;
    }

    public void setTranscodedFileName(String transcodedFileName) {
        mTranscodedFileName = transcodedFileName;
    }

    public String getServerReadyFileName() {
        return mServerReadyFileName;
    }

    public void setServerReadyFileName(String serverReadyFileName) {
        mServerReadyFileName = serverReadyFileName;
    }

    public int getFramesCount() {
        return mFramesCount;
    }

    public void setFramesCount(int framesCount) {
        mFramesCount = framesCount;
    }

    /**
     * Parsing of the stored duration text is left to Utils.stringToMS.
     */
    public long getVideoDurationMS() {
        return Utils.stringToMS(mVideoDuration);
    }

    public void setVideoDuration(String videoDuration) {
        mVideoDuration = videoDuration;
    }

    public double getVideoFPS() {
        return mVideoFPS;
    }

    public void setVideoFPS(double videoFPS) {
        mVideoFPS = videoFPS;
    }

    public int getStartNumFromFrame() {
        return mStartNumFromFrame;
    }

    public void setStartNumFromFrame(int startNumFromFrame) {
        mStartNumFromFrame = startNumFromFrame;
    }

    /**
     * Throws only when the local number exceeds the frame count, so a number equal to the count is
     * accepted. Example: with start frame 100 and 30 frames, local 5 gives 105, while local 31
     * throws.
     */
    public int getGlobalFrameNum(int localFrameNum) {
        if(localFrameNum > mFramesCount){
            throw new IllegalArgumentException("Local frame number > than frames count for this video " + localFrameNum + " > " + mFramesCount);
        }
        return mStartNumFromFrame + localFrameNum;
    }

    public void setNeedToUpload(boolean needToUpload) {
        mNeedToUpload = needToUpload;
    }

    /**
     * Required by Parcelable: createFromParcel hands over to the private Parcel constructor, and
     * newArray allocates a typed array of the given size.
     */
    public static final Creator<RecordedFileModel> CREATOR = new
            Creator<RecordedFileModel>() {
                @Override
                public RecordedFileModel createFromParcel(Parcel in) {
                    return new RecordedFileModel(in);
                }

                @Override
                public RecordedFileModel[] newArray(int size) {
                    return new RecordedFileModel[size];
                }
            };

    public boolean needToUpload() {
        return mNeedToUpload;
    }

    @Override
    public String toString() {
        return "RecordedFileModel{" +
                "mFileUUID=" + mFileUUID +
                ", mRecordedFileName=" + mRecordedFileName +
                ", mFramesCount=" + mFramesCount +
                ", mVideoDuration=" + mVideoDuration +
                ", mNeedToUpload=" + mNeedToUpload +
                ",}";
    }
}
