/*
 * prepare configures and starts a mono 44.1 kHz AAC-LC codec at 64 kbit/s and then tells the
 * listener. startRecording runs the base class's start and then launches the AudioRecord thread.
 * That thread reads one 1024-sample frame at a time, timestamps it in microseconds and queues it
 * while capture is on and no stop is requested. signalEndOfInputStream waits for that thread and
 * then queues an empty end-of-stream buffer.
 */
package tv.soldevik.solo.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC from the microphone: a thread of its own reads AudioRecord and queues the samples into the
 * codec until recording stops. Needs the RECORD_AUDIO permission.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String TAG = "MediaAudioEncoder";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * 16-bit mono samples per read, one AAC frame.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    private Thread mAudioThread;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        // One channel at 44100 Hz, the same format AudioRecord captures below, so the samples can
        // be queued unchanged.
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        mListener.onPrepared(this);
    }

    @Override
    void startRecording() {
        super.startRecording();
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioRecord");
        mAudioThread.start();
    }

    private void record() {
        // Two bytes per 16-bit mono sample, so each read is 2048 bytes.
        int frameBytes = SAMPLES_PER_FRAME * 2;
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The recorder buffer holds at least four frames, 8192 bytes, or the device minimum if
        // that is larger, leaving room while encode waits for the codec.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, frameBytes * 4));
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "record: AudioRecord not initialized");
                // Without a working recorder the thread ends with nothing queued, and the finally
                // still releases the recorder.
                return;
            }
            audioRecord.startRecording();
            ByteBuffer buffer = ByteBuffer.allocateDirect(frameBytes);
            while (mIsCapturing && !mRequestStop) {
                buffer.clear();
                int read = audioRecord.read(buffer, frameBytes);
                if (read > 0) {
                    // Limiting to the bytes read makes encode copy only real samples after a short
                    // read.
                    buffer.limit(read);
                    // Timestamps come from the clock at read time, in microseconds, not from the
                    // count of samples read.
                    encode(buffer, read, System.nanoTime() / 1000);
                    frameAvailableSoon();
                }
            }
            audioRecord.stop();
        } finally {
            audioRecord.release();
        }
    }

    /**
     * Queues one buffer of samples; a null buffer marks the end of the stream.
     */
    private void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        // Retries until the codec frees an input buffer, waiting up to TIMEOUT_USEC on each try.
        // Once capture stops it gives up, and the samples are not queued.
        while (mIsCapturing) {
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = mMediaCodec.getInputBuffer(index);
                input.clear();
                if (buffer != null) {
                    input.put(buffer);
                }
                // For a null buffer, length 0 with the end-of-stream flag is what ends the stream.
                mMediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs,
                        buffer == null ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                break;
            }
        }
    }

    @Override
    protected void signalEndOfInputStream() {
        // The recording thread ends on mRequestStop; the end of stream follows its last samples.
        try {
            mAudioThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "signalEndOfInputStream: interrupted", e);
        }
        // Timestamped from the clock after the recording thread has ended, so it is not earlier
        // than the last samples queued.
        encode(null, 0, System.nanoTime() / 1000);
    }
}
