/*
 * Makes a preview bitmap of a video file on a background thread and gives it, with the video type
 * set at construction, to a listener on the main thread. Sources are tried in order: the first
 * convertible frame from an FFmpeg grabber, then MediaMetadataRetriever, then a blank 256 by 256
 * bitmap. Cancellation is checked after each source; a cancelled task returns null and AsyncTask
 * skips onPostExecute, so the listener is not called.
 */
package tv.soldevik.solo.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;

import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.utils.OpenCVUtils;
import tv.soldevik.solo.utils.Utils;

public class FetchFirstFrameTask extends AsyncTask<String, Integer, Bitmap> {

    private final static String TAG = FetchFirstFrameTask.class.getSimpleName();

    /**
     * Static, so every task instance shares these two converters.
     */
    private static final OpenCVFrameConverter.ToIplImage iplImageConverter = new OpenCVFrameConverter.ToIplImage();
    private static final OpenCVFrameConverter.ToMat matConverter = new OpenCVFrameConverter.ToMat();

    private final VideoType videoType;
    private final OnFrameFetchedListener listener;

    public FetchFirstFrameTask(VideoType videoType, OnFrameFetchedListener listener) {
        this.videoType = videoType;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return loadFirstFrame(params);
    }

    /**
     * Only the first path argument is read; calling with no arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Bitmap loadFirstFrame(String... params) {
        Bitmap frame = null;
        if (frame == null) {
            frame = fetchFromFrameGrabber(params[0]);
        }
        if (isCancelled()) {
            return null;
        }
        if (frame == null) {
            frame = fetchFromMetadataRetriever(params[0]);
        }
        if (isCancelled()) {
            return null;
        }

        if (frame == null) {
            frame = createDummyBitmap();
        }
        return frame;
    }

    /**
     * Last fallback, so a task that is not cancelled always hands the listener a non-null bitmap.
     */
    private Bitmap createDummyBitmap() {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Log.d(TAG, "getDummyDataBitmap: ");
        return Bitmap.createBitmap(256, 256, conf);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        notifyListener(bitmap);
    }

    /**
     * Called from onPostExecute, so the listener runs on the main thread.
     */
    protected void notifyListener(Bitmap bitmap) {
        listener.onFrameFetched(videoType, bitmap);
    }

    // region private methods
    @SuppressWarnings("all")
    private Bitmap fetchFromMetadataRetriever(String filePath) {
        Log.d(TAG, "getVideoThumbnailMediaMetadataRetriever: path: " + filePath + " exist: " + (new File(filePath).exists()));
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The embedded picture is tried first; if it is absent or fails to decode, the
            // retriever's own chosen frame is used.
            retriever.setDataSource(filePath);
            byte[] data = retriever.getEmbeddedPicture();
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            if (bitmap == null) {
                bitmap = retriever.getFrameAtTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            retriever.release();
        }
        Log.d(TAG, "getVideoThumbnailMediaMetadataRetriever: " + bitmap);
        return bitmap;
    }

    @SuppressWarnings("all")
    private Bitmap fetchFromFrameGrabber(String path) {
        Bitmap result = null;
        FFmpegFrameGrabber videoGrabber = new FFmpegFrameGrabber(path);
        try {
            videoGrabber.setFormat(Utils.getVideoFormat(path));

            videoGrabber.start();

            // grab frames until the first one that converts to a Mat, or until the end
            while (true) {
                Frame vFrame = videoGrabber.grabFrame();
                if (vFrame != null) {
                    // Converting to a Mat serves only as a test; frames that give null are skipped
                    // and grabbing goes on.
                    org.bytedeco.javacpp.opencv_core.Mat frameMat = matConverter.convert(vFrame);

                    if (frameMat != null) {
                        opencv_core.IplImage img = iplImageConverter.convert(vFrame);
                        result = OpenCVUtils.iplImageToBitmap(img);
                        Log.d(TAG, "EndFrame saved");
                        break;
                    } else {
                        Log.d(TAG, "convertToMat == null");
                    }
                }
                // A null frame means the stream ended with no convertible frame, so result stays
                // null and the caller falls back.
                if (vFrame == null) {
                    Log.d(TAG, "EndFrame saved");
                    break;
                }
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the grabber is always released.
            try {
                videoGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "getVideoThumbnailFrameGrabber: " + result);
        return result;
    }
    // endregion private methods

    // region listeners
    public interface OnFrameFetchedListener {
        void onFrameFetched(VideoType videoType, Bitmap bitmap);
    }
    // endregion listeners

}
