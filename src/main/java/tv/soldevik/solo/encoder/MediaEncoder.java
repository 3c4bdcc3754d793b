/*
 * Drains one MediaCodec's output on a thread of its own and passes each encoded buffer to a shared
 * MediaMuxerWrapper. The constructor registers the encoder with the muxer, so every encoder must
 * exist before the muxer's prepare and startRecording. prepare makes the codec, and startRecording
 * spawns the thread that runs run. Producers wake that thread through frameAvailableSoon, which
 * counts requests under mSync. stopRecording sets mRequestStop under the same lock, after which
 * run drains once more, ends the input, drains to the end-of-stream buffer and releases the codec,
 * telling the muxer this encoder has stopped.
 */
package tv.soldevik.solo.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;

/**
 * Base of the video and audio encoders: a MediaCodec whose output a thread of its own drains into
 * the MediaMuxerWrapper the encoder joins when it is made. stopRecording ends the input stream,
 * drains to its end and releases the codec.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "MediaEncoder";
    /**
     * In microseconds, as dequeueOutputBuffer takes them, so each poll waits at most 10 ms.
     */
    protected static final int TIMEOUT_USEC = 10000;
    /**
     * After the end of the stream is signalled, the drain waits at most this many timeouts (1 s)
     * for the codec's last buffer.
     */
    private static final int MAX_EOS_TRIES = 100;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);

        /**
         * Called on the main thread once every encoder of the muxer has stopped and the file is
         * complete.
         */
        void onRecordingFinished(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;
    /**
     * Volatile because it is set on the caller's thread, cleared on the drain thread in release,
     * and read by frameAvailableSoon callers.
     */
    protected volatile boolean mIsCapturing;
    /**
     * Also read by MediaMuxerWrapper.addTrack on the drain thread, so a stopping encoder stops
     * waiting for the muxer to start.
     */
    protected volatile boolean mRequestStop;
    private final Object mSync = new Object();
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Counts frameAvailableSoon calls since the drain thread last woke; only whether it is zero
     * matters, because one drain takes every buffer that is ready.
     */
    private int mRequestDrain;
    /**
     * Set only on the drain thread after the end of input is signalled; it makes drain keep
     * polling through timeouts instead of returning at the first one.
     */
    private boolean mEndOfStream;
    /**
     * Stays -1 until the codec reports its output format; samples that come before that are
     * released unwritten.
     */
    private int mTrackIndex = -1;

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        // Registering here makes the muxer count this encoder both when it decides all tracks are
        // in and when it decides all encoders have stopped.
        muxer.addEncoder(this);
    }

    /**
     * Makes and starts the codec, then calls the listener's onPrepared.
     */
    abstract void prepare() throws IOException;

    /**
     * Queues the end of the input stream; runs on the drain thread.
     */
    protected abstract void signalEndOfInputStream();

    void startRecording() {
        mRequestStop = false;
        // Both flags are set before the thread starts, so run sees them. Call this once, after
        // prepare, because the thread drains the mMediaCodec that prepare makes.
        mIsCapturing = true;
        new Thread(this, getClass().getSimpleName()).start();
    }

    void stopRecording() {
        synchronized (mSync) {
            // Does nothing when not recording or already stopping, so repeated calls wake the
            // drain thread only once.
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    /**
     * Tells the drain thread that the codec has new input; false once stopping.
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            // The count and the notify happen under mSync, so a wake-up cannot slip in between the
            // drain thread's check and its wait.
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        try {
            boolean stop = false;
            while (!stop) {
                synchronized (mSync) {
                    // The loop guards against spurious wake-ups; the thread sleeps until either a
                    // frame or a stop is requested.
                    while (!mRequestStop && mRequestDrain == 0) {
                        mSync.wait();
                    }
                    // A stop request still gets one more drain of the buffers already queued
                    // before the loop ends.
                    stop = mRequestStop;
                    mRequestDrain = 0;
                }
                drain();
            }
            // End of input is signalled only after the loop, on this thread. mEndOfStream then
            // makes the final drain wait up to MAX_EOS_TRIES timeouts for the end-of-stream
            // buffer.
            signalEndOfInputStream();
            mEndOfStream = true;
            drain();
        } catch (InterruptedException e) {
            Log.e(TAG, "run: interrupted", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "run: codec failed", e);
        }
        // Runs after a normal stop and after either caught exception, so the muxer still counts
        // this encoder as stopped.
        release();
    }

    /**
     * Moves every encoded buffer to the muxer; at the end of the stream, waits for the last one.
     */
    private void drain() {
        // Counts timeouts across the whole call and is never reset by a buffer; for example, the
        // 101st timeout ends an end-of-stream drain.
        int tries = 0;
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Before the end of stream, the first timeout means the codec has nothing more for
                // now, so drain returns and the thread waits for the next request.
                if (!mEndOfStream || ++tries > MAX_EOS_TRIES) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This call may block until every encoder has added its track, so the first
                // samples reach a muxer that has already started.
                mTrackIndex = mMuxer.addTrack(this, mMediaCodec.getOutputFormat());
            } else if (index >= 0) {
                // Codec config data reaches the muxer through the output format.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                // A sample is written only once this encoder's track exists; otherwise the buffer
                // is only released.
                if (mBufferInfo.size > 0 && mTrackIndex >= 0) {
                    mMuxer.writeSampleData(mTrackIndex, mMediaCodec.getOutputBuffer(index), mBufferInfo);
                }
                // Every dequeued buffer goes back to the codec, written or not; otherwise the
                // codec runs out of output buffers.
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    protected void release() {
        // Cleared first so frameAvailableSoon refuses new frames while the codec is torn down.
        mIsCapturing = false;
        mListener.onStopped(this);
        try {
            mMediaCodec.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "release: codec stop failed", e);
        }
        mMediaCodec.release();
        // Called last, so the muxer, which closes the file after every encoder has called stop,
        // finishes only once this codec has stopped.
        mMuxer.stop();
    }
}
