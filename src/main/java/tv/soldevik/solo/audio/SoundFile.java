/*
 * create is the only entry point. It checks the file, opens an ffmpeg grabber that delivers 16-bit
 * samples, and hands it to decode, which runs on the caller's thread, folds samples into levels
 * through addFrame and calls the listener. create then stops and releases the grabber on every
 * path, sets the duration from the decoded count and sends the final report. Levels, frame count,
 * sample count and duration are volatile fields; the sample rate and channel count are written
 * before the first report.
 */
package tv.soldevik.solo.audio;

import android.util.Log;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ShortBuffer;

/**
 * The levels of an audio file: create decodes it with ffmpeg and keeps one level (the RMS of
 * the 16-bit samples of all channels) per frame of SAMPLES_PER_FRAME samples. The listener gets
 * the same object each time another tenth of the track is decoded and once at the end, and can
 * stop the decoding through checkForCancel. Readers on other threads see the frames counted so
 * far; the duration is the container's length until the decoding ends, so a view sized from it
 * keeps its size while the levels fill in.
 */
public class SoundFile {

    private static final String TAG = "SoundFile";
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int REPORT_PARTS = 10;

    public interface ProgressListener {
        /**
         * Called on the decoding thread with more of the track decoded.
         */
        void reportProgress(SoundFile soundFile);

        /**
         * True stops the decoding; create then returns null and reports no more.
         */
        boolean checkForCancel();
    }

    /**
     * The file has no audio that ffmpeg can decode.
     */
    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    private int mSampleRate;
    private int mChannels;
    /**
     * Starts with room for 256 levels and doubles when full; only the first mNumFrames entries are
     * set.
     */
    private volatile int[] mFrameGains = new int[256];
    private volatile int mNumFrames;
    private volatile long mNumSamples;
    private volatile double mDuration;

    private SoundFile() {
    }

    public static SoundFile create(String path, ProgressListener listener)
            throws IOException, InvalidInputException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        SoundFile soundFile = new SoundFile();
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        // interleaved 16-bit samples whatever the codec gives
        grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
        try {
            // If opening fails, the grabber is released here, because the finally below does not
            // yet cover it.
            grabber.start();
        } catch (FrameGrabber.Exception e) {
            grabber.release();
            throw new InvalidInputException("Can't open " + path + ": " + e.getMessage());
        }
        try {
            // A file with no audio stream the grabber can read is rejected inside the try, so the
            // grabber is still stopped and released.
            if (grabber.getAudioChannels() <= 0 || grabber.getSampleRate() <= 0) {
                throw new InvalidInputException("No audio in " + path);
            }
            boolean completed = soundFile.decode(grabber, listener);
            if (!completed) {
                Log.d(TAG, "decoding cancelled: " + path);
                return null;
            }
        } finally {
            grabber.stop();
            grabber.release();
        }
        // Reached only after a finished decode; zero samples, as with an empty audio stream, is an
        // error rather than an empty result.
        if (soundFile.mNumSamples == 0) {
            throw new InvalidInputException("No audio samples in " + path);
        }
        // For example, 441000 decoded samples at 44100 Hz give 10.0 seconds, replacing the
        // container's estimate.
        soundFile.mDuration = (double) soundFile.mNumSamples / soundFile.mSampleRate;
        listener.reportProgress(soundFile);
        return soundFile;
    }

    /**
     * Returns false when the listener cancelled.
     */
    private boolean decode(FFmpegFrameGrabber grabber, ProgressListener listener) throws IOException {
        mSampleRate = grabber.getSampleRate();
        mChannels = grabber.getAudioChannels();
        // the length ffmpeg expects, for the reports; 0 when it doesn't know
        long expectedSamples = Math.max(0, grabber.getLengthInTime()) * mSampleRate / 1000000L;
        long reportStep = expectedSamples / REPORT_PARTS;
        mDuration = (double) expectedSamples / mSampleRate;
        long nextReport = reportStep;

        // One level covers SAMPLES_PER_FRAME samples of every channel, which is 2048 shorts for
        // stereo, so the channels are mixed into one level.
        int samplesInFrame = SAMPLES_PER_FRAME * mChannels;
        double sumSquares = 0;
        int count = 0;
        long shorts = 0;
        Frame frame;
        while ((frame = grabber.grabSamples()) != null) {
            if (listener.checkForCancel()) {
                return false;
            }
            if (frame.samples == null) {
                continue;
            }
            ShortBuffer buffer = (ShortBuffer) frame.samples[0];
            shorts += buffer.remaining();
            while (buffer.hasRemaining()) {
                double sample = buffer.get();
                sumSquares += sample * sample;
                count++;
                if (count == samplesInFrame) {
                    addFrame((int) Math.sqrt(sumSquares / count));
                    sumSquares = 0;
                    count = 0;
                }
            }
            // Channels are interleaved, so the number of shorts divided by the channel count is
            // the per-channel sample count.
            mNumSamples = shorts / mChannels;
            mDuration = Math.max(mDuration, (double) mNumSamples / mSampleRate);
            // the last tenth is left to the report at the end
            if (reportStep > 0 && mNumSamples >= nextReport && nextReport < expectedSamples - reportStep / 2) {
                nextReport += reportStep;
                listener.reportProgress(this);
            }
        }
        // A shorter last frame still gets a level from the samples it has.
        if (count > 0) {
            addFrame((int) Math.sqrt(sumSquares / count));
        }
        return !listener.checkForCancel();
    }

    private void addFrame(int gain) {
        // Grows by doubling: at 256 levels the array becomes 512 with the old levels copied, and
        // the new array is in place before the new level and count are written.
        if (mNumFrames == mFrameGains.length) {
            int[] gains = new int[mFrameGains.length * 2];
            System.arraycopy(mFrameGains, 0, gains, 0, mNumFrames);
            mFrameGains = gains;
        }
        mFrameGains[mNumFrames] = gain;
        // counted only once its level is in place, for readers on other threads
        mNumFrames = mNumFrames + 1;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    /**
     * Levels 0..32768, valid up to getNumFrames (read that first).
     */
    public int[] getFrameGains() {
        return mFrameGains;
    }

    /**
     * Length in seconds: what the container says (or what is decoded, if longer) while decoding,
     * the decoded length once create has returned.
     */
    public double getDuration() {
        return mDuration;
    }
}
