/*
 * Shares one MediaMuxer among several encoders. Each encoder registers in its constructor, and
 * prepare, startRecording and stopRecording pass each call on to every encoder, in that order of
 * use. addTrack counts tracks until their number equals the encoder count, which starts the muxer;
 * samples that arrive while it is not started are dropped. stop counts stopped encoders the same
 * way, and the last one stops and releases the muxer, then posts onRecordingFinished to the main
 * thread. All shared state is guarded by this object's monitor.
 */
package tv.soldevik.solo.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One mp4 file written by the encoders made with this muxer: it starts once every encoder has
 * added its track and is finished once every encoder has stopped.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "MediaMuxerWrapper";

    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    /**
     * Built on the main looper, so the finished callbacks run on the main thread whichever drain
     * thread calls stop.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mTrackCount;
    private int mStoppedCount;
    private boolean mIsStarted;

    public MediaMuxerWrapper(String outputPath) throws IOException {
        mOutputPath = outputPath;
        mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : mEncoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.stopRecording();
        }
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    /**
     * The last track added starts the muxer; until then the caller waits, so no encoder loses its
     * first (key) frames, unless it is asked to stop.
     */
    synchronized int addTrack(MediaEncoder encoder, MediaFormat format) {
        int track = mMediaMuxer.addTrack(format);
        // With two encoders, the first addTrack raises the count to 1 and waits; the second raises
        // it to 2 and starts the muxer.
        if (++mTrackCount == mEncoders.size()) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        while (!mIsStarted && !encoder.mRequestStop) {
            try {
                // Timed, because a stop request is not notified on this monitor; it is seen within
                // 100 ms. wait also releases the lock, so the other encoder can add its track.
                wait(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        return track;
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Drops samples while not started, which includes the time after stop has closed the file.
        if (mIsStarted) {
            mMediaMuxer.writeSampleData(track, data, info);
        }
    }

    /**
     * Called by each encoder once released; after the last one the file is closed and every
     * encoder's listener hears onRecordingFinished on the main thread.
     */
    synchronized void stop() {
        // Returns until every encoder has stopped; with two encoders, only the second call goes on
        // to close the file.
        if (++mStoppedCount < mEncoders.size()) {
            return;
        }
        try {
            // Only a started muxer is stopped; it never started if an encoder stopped before
            // reporting its format.
            if (mIsStarted) {
                mMediaMuxer.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop: muxer stop failed for " + mOutputPath, e);
        }
        mIsStarted = false;
        mMediaMuxer.release();
        Log.d(TAG, "stop: finished " + mOutputPath);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaEncoder encoder : mEncoders) {
                    encoder.mListener.onRecordingFinished(encoder);
                }
            }
        });
    }
}
