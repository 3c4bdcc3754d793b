/*
 * Background queue job that decodes every video image in a recorded file, in order, and posts each
 * one as a Bitmap on the default EventBus, numbered in the recording's global frame numbering.
 * grabFrames reads frames with FFmpeg until the stream ends, a grab fails or the job is cancelled.
 * sendFrame converts each image, maps its local index through the RecordedFileModel, posts it and
 * then sleeps to pace the stream. A volatile flag set by cancelJob is checked before the run, on
 * each loop pass and before each post. Throwables that escape onRun cancel the job without a
 * retry.
 */
package tv.soldevik.solo.jobs;

import android.graphics.Bitmap;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.VideoFrameGrabbedEvent;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.VideoFrameModel;
import tv.soldevik.solo.utils.OpenCVUtils;
import tv.soldevik.solo.utils.Utils;

public class GrabFramesJob extends Job {

    private final static String TAG = "GrabbFramesJob";

    private final VideoType mType;
    private final RecordedFileModel mRecordedFileModel;
    /**
     * Sleep after each posted frame, which sets the pace of the stream: 40 ms allows at most 25
     * frames per second, plus decode time.
     */
    private final long mDelayMs;
    private final OpenCVFrameConverter.ToMat converterToMat;
    private final OpenCVFrameConverter.ToIplImage converterToIplImage;
    private volatile boolean mCancelJob;

    public GrabFramesJob(VideoType type, RecordedFileModel fileModel, long delayMS) {
        super(new Params(Priority.MEDIUM));
        this.mRecordedFileModel = fileModel;
        this.mType = type;
        this.mDelayMs = delayMS;
        this.converterToMat = new OpenCVFrameConverter.ToMat();
        this.converterToIplImage = new OpenCVFrameConverter.ToIplImage();
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "job added with " + mRecordedFileModel.getRecordedFileName());
    }

    @Override
    public void onRun() throws Throwable {
        if (!mCancelJob) {
            grabFrames();
        }
    }

    @Override
    protected void onCancel() {
        Log.d(TAG, "onCancel with " + mRecordedFileModel.getRecordedFileName());
    }

    public void cancelJob() {
        mCancelJob = true;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }

    private void grabFrames() {
        FFmpegFrameGrabber videoGrabber = new FFmpegFrameGrabber(mRecordedFileModel.getRecordedFileName());
        Frame vFrame;
        // Counts only frames that convert to a Mat, starting at -1 so that the first one is local
        // index 0; frames that do not convert keep the loop running without using a number.
        int savedFrames = -1;
        final String resultTAG = "savedFrame: %3d take: %3d ms";
        try {
            videoGrabber.setFormat(Utils.getFileExtention(mRecordedFileModel.getRecordedFileName()));
            videoGrabber.start();
            vFrame = null;
            int lengthInFrames = videoGrabber.getLengthInFrames();
            // The decoder's length and the model's count are only logged here; the model's count
            // is the limit that sendFrame enforces.
            Log.d(TAG, "frameNumbers : " + lengthInFrames + " fileModelFrames: " + mRecordedFileModel.getFramesCount());
            Log.d(TAG, "framerate " + videoGrabber.getFrameRate());
            while (true) {
                if (mCancelJob) {
                    Log.d(TAG, "grabFrames Job canceled");
                    break;
                }
                try {
                    long startTime = System.currentTimeMillis();
                    vFrame = videoGrabber.grabFrame();

                    if (vFrame != null) {
                        Mat frameMat = converterToMat.convert(vFrame);
                        if (frameMat != null) {
                            savedFrames++;
                            // Passes the local index; sendFrame drops the frame if that index is
                            // beyond the model's frame count.
                            sendFrame(savedFrames, vFrame);

                            long endTime = System.currentTimeMillis();
                            Log.d(TAG, String.format(resultTAG, savedFrames, (endTime - startTime)));
                        } else {
                            Log.d(TAG, "convertToMat == null");
                        }
                    }

                } catch (FrameGrabber.Exception e) {
                    Log.e(TAG, "video grabFrame failed: " + e);
                    vFrame = null;
                }

                // A null frame or a grab error ends the loop.
                if (vFrame == null) {
                    break;
                }
            }
            Log.d(TAG, "EndFrame saved");
            videoGrabber.release();
        } catch (FrameGrabber.Exception e) {
            Log.e(TAG, "Failed to start grabber" + e);
        }

    }

    private void sendFrame(int frameNumLocal, Frame frame) {

        // Frames past the model's count are dropped without the sleep, so surplus frames are read
        // quickly. With a count of 100 and 103 decoded images, indices 100 to 102 are logged and
        // discarded while grabbing continues to the end of the stream.
        if (frameNumLocal >= mRecordedFileModel.getFramesCount()) {
            Log.d(TAG, "SEND FRAME ERROR frameNumLocal >= framesCount " + frameNumLocal + ">=" + mRecordedFileModel.getFramesCount());
            return;
        }

        IplImage tmpFrame = converterToIplImage.convert(frame);
        Bitmap frameBitmap = OpenCVUtils.iplImageToBitmap(tmpFrame);
        if (!mCancelJob) {
            EventBus.getDefault().post(new VideoFrameGrabbedEvent(
                    new VideoFrameModel(mType, mRecordedFileModel.getGlobalFrameNum(frameNumLocal),
                            frameBitmap)));
        }
        try {
            // Sleeps even when posting was skipped for cancellation; the next loop pass then sees
            // the flag and stops.
            Thread.sleep(mDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
