/*
 * Background queue job that seeks to each frame number in a caller-given list, decodes the video
 * image there, rotates it and posts it on the default EventBus as a FrameGrabbedByNumEvent. onRun
 * calls grabFrames, which opens the file with FFmpeg, walks the list in order and hands each
 * decoded image to sendFrame. sendFrame converts the image to a Bitmap, applies rotatePicture and
 * posts the result. A volatile flag set by cancelJob is checked before the run, before each seek
 * and before each post. Throwables that escape onRun cancel the job without a retry.
 */
package tv.soldevik.solo.jobs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import tv.soldevik.solo.events.FrameGrabbedByNumEvent;
import tv.soldevik.solo.model.VideoFrameModel;
import tv.soldevik.solo.utils.OpenCVUtils;
import tv.soldevik.solo.utils.Utils;

public class GrabFramesByNumJob extends Job {
    private final static String TAG = "GrabFramesByNumJob";

    private final VideoType mType;
    private final String mFileName;
    private final OpenCVFrameConverter.ToMat converterToMat;
    private final OpenCVFrameConverter.ToIplImage converterToIplImage;
    /**
     * Requested frame numbers, used in array order; the array is kept without copying.
     */
    private final int[] mFrames;
    private volatile boolean mCancelJob;
    /**
     * Degrees handed to Matrix.postRotate; a value of 0 leaves the bitmap untouched.
     */
    private int mRotation;

    public GrabFramesByNumJob(VideoType type, String fileName, int[] framesToGet, int rotation) {
        super(new Params(Priority.MEDIUM));
        this.mType = type;
        this.mFileName = fileName;
        this.mFrames = framesToGet;
        this.converterToMat = new OpenCVFrameConverter.ToMat();
        this.converterToIplImage = new OpenCVFrameConverter.ToIplImage();
        this.mRotation = rotation;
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

    public void cancelJob() {
        mCancelJob = true;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }

    private void grabFrames() {
        FFmpegFrameGrabber videoGrabber = new FFmpegFrameGrabber(mFileName);
        Frame vFrame;
        final String resultTAG = "savedFrame: %3d take: %3d ms";
        try {
            videoGrabber.setFormat(Utils.getFileExtention(mFileName));
            videoGrabber.start();
            vFrame = null;

            // Requested numbers at or past this count are skipped. For example, with 300 frames
            // and a request of {0, 150, 400}, only the first two positions produce events.
            int lengthInFrames = videoGrabber.getLengthInFrames();
            // a grab failure stops the whole batch
            try {
                for (int i = 0; i < mFrames.length; i++) {
                    if (mCancelJob) {
                        Log.d(TAG, "grabFrames Job canceled");
                        break;
                    }

                    int frameNum = mFrames[i];

                    if (frameNum >= lengthInFrames) {
                        continue;
                    }

                    // Seeks before every grab instead of reading forward, so each entry is fetched
                    // on its own, apart from the one before it.
                    videoGrabber.setFrameNumber(frameNum);

                    long startTime = System.currentTimeMillis();
                    // Video frames only: after the seek, a clip with sound may give an audio frame first.
                    vFrame = videoGrabber.grabImage();

                    if (vFrame != null) {
                        Mat frameMat = converterToMat.convert(vFrame);
                        if (frameMat != null) {
                            // Passes the list position i, not the frame number, so the event's
                            // number indexes mFrames; in the example above, frame 150 arrives as
                            // 1.
                            sendFrame(i, vFrame);
                            long endTime = System.currentTimeMillis();
                            Log.d(TAG, String.format(resultTAG, i, (endTime - startTime)));
                        } else {
                            Log.d(TAG, "convertToMat == null");
                        }
                    }
                }
            } catch (FrameGrabber.Exception e) {
                Log.e(TAG, "video grabFrame failed: " + e);
            }

            Log.d(TAG, "EndFrame saved");
            videoGrabber.release();
        } catch (FrameGrabber.Exception e) {
            Log.e(TAG, "Failed to start grabber " + e);
        }
    }

    private void sendFrame(int frameNum, Frame frame) {
        Bitmap tmp = OpenCVUtils.iplImageToBitmap(converterToIplImage.convert(frame));
        Bitmap frameBitmap = rotatePicture(mRotation, tmp);
        if (!mCancelJob) {
            EventBus.getDefault().post(new FrameGrabbedByNumEvent(new VideoFrameModel(mType, frameNum, frameBitmap)));
        }
    }

    /**
     * Returns a new rotated bitmap and recycles the input, so the passed bitmap must not be used
     * afterwards; with rotation 0 the input itself is returned. A 90-degree turn of a 640x480
     * bitmap gives 480x640.
     */
    private Bitmap rotatePicture(int rotation, Bitmap bitmap) {
        Log.d(TAG, "original bitmap width " + bitmap.getWidth() + " height " + bitmap.getHeight() + " rotation: " + rotation);

        if (rotation != 0) {
            Bitmap oldBitmap = bitmap;

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            bitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(),
                    oldBitmap.getHeight(), matrix, false);
            oldBitmap.recycle();
        }

        return bitmap;
    }
}
