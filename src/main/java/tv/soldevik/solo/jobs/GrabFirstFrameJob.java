/*
 * Background queue job that opens a video file with FFmpeg, takes the first frame that converts to
 * an image, and posts it as a Bitmap on the default EventBus, tagged with the video type. onRun
 * hands off to grabFrames, which grabs frames in order and passes the first usable one to
 * sendFrame before stopping. A volatile cancel flag, set from any thread through cancelJob, is
 * checked before the run, on each loop pass and before posting. Any throwable that escapes onRun
 * cancels the job instead of retrying it.
 */
package tv.soldevik.solo.jobs;

import android.graphics.Bitmap;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FirstFrameBitmapFetchEvent;
import tv.soldevik.solo.utils.OpenCVUtils;
import tv.soldevik.solo.utils.Utils;

public class GrabFirstFrameJob extends Job {

    private final static String TAG = GrabFirstFrameJob.class.getSimpleName();

    private final VideoType mType;
    private final String mFileName;
    private final OpenCVFrameConverter.ToMat converterToMat;
    private final OpenCVFrameConverter.ToIplImage converterToIplImage;
    /**
     * Pause in milliseconds after the frame is posted; it holds the job open that long before the
     * grabber is released.
     */
    private final long mDelayMs;
    /**
     * Volatile so that a cancelJob call from another thread is seen by the grabbing thread without
     * locking.
     */
    private volatile boolean mCancelJob;

    public GrabFirstFrameJob(VideoType type, String fileName, long delayMS) {
        super(new Params(Priority.MEDIUM));
        this.mFileName = fileName;
        this.mType = type;
        this.mDelayMs = delayMS;
        this.converterToMat = new OpenCVFrameConverter.ToMat();
        this.converterToIplImage = new OpenCVFrameConverter.ToIplImage();
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "job added with " + mFileName);
    }

    @Override
    public void onRun() throws Throwable {
        if (!mCancelJob) {
            grabFrames();
        }
    }

    @Override
    protected void onCancel() {
        Log.d(TAG, "onCancel with " + mFileName);
    }

    /**
     * Only raises the flag, so the job stops at its next check rather than at once; the queue's
     * own onCancel is not involved.
     */
    public void cancelJob() {
        mCancelJob = true;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Grab errors are caught inside grabFrames, so only other throwables reach here, and each
        // of them ends the job without a retry.
        return RetryConstraint.CANCEL;
    }

    private void grabFrames() {
        FFmpegFrameGrabber videoGrabber = new FFmpegFrameGrabber(mFileName);
        Frame vFrame;
        // Starts at -1 so that the first sent frame is numbered 0.
        int savedFrames = -1;
        final String resultTAG = "savedFrame: %3d take: %3d ms";
        try {
            // The container format is taken from the file name's extension.
            videoGrabber.setFormat(Utils.getFileExtention(mFileName));
            videoGrabber.start();
            vFrame = null;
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
                        // A frame that yields no Mat is logged and skipped, and grabbing goes on
                        // because vFrame is still non-null.
                        if (frameMat != null) {
                            savedFrames++;
                            sendFrame(savedFrames, vFrame);
                            long endTime = System.currentTimeMillis();
                            Log.d(TAG, String.format(resultTAG, savedFrames, (endTime - startTime)));
                            // Only the first usable frame is wanted, so the loop stops here.
                            break;
                        } else {
                            Log.d(TAG, "convertToMat == null");
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    Log.e(TAG, "video grabFrame failed: " + e);
                    vFrame = null;
                }

                // The loop ends on a null frame or a grab error.
                if (vFrame == null) {
                    break;
                }
            }
            Log.d(TAG, "EndFrame saved");
            videoGrabber.release();
        } catch (FrameGrabber.Exception e) {
            Log.e(TAG, "Failed to start grabber" + e);
            // Releases the grabber's native resources even though start failed; an error while
            // releasing is ignored.
            try {
                videoGrabber.release();
            } catch (FrameGrabber.Exception ignored) {
            }
        }

    }

    private void sendFrame(int frameNumLocal, Frame frame) {

        Bitmap frameBitmap = OpenCVUtils.iplImageToBitmap(converterToIplImage.convert(frame));
        if (!mCancelJob) {
            EventBus.getDefault().post(new FirstFrameBitmapFetchEvent(mType, frameBitmap));
        }
        try {
            // This sleep runs even when the post was skipped because of cancellation.
            Thread.sleep(mDelayMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
