/*
 * Checks SoundFile.create on a real two-second tone made with ffmpeg. Listener counts progress
 * reports, keeps the last SoundFile reported and can ask for cancellation. meanGain averages
 * getFrameGains over a time span so the quiet and loud halves can be compared. The last test hands
 * the decoded file to WaveformView and checks its pixel scale before and after the view gets a
 * size and a video duration.
 */
package tv.soldevik.solo.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tv.soldevik.solo.TestTools.ffmpeg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import tv.soldevik.solo.view.WaveformView;

/**
 * Decoding a tone made here with ffmpeg (quiet for 1 s, then loud for 1 s), the inputs it
 * refuses, and the waveform's scale on top of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    /**
     * Collects what SoundFile reports during decoding; setting mCancel makes every checkForCancel
     * call ask to stop.
     */
    private static class Listener implements SoundFile.ProgressListener {
        int mReports;
        SoundFile mLast;
        boolean mCancel;

        @Override
        public void reportProgress(SoundFile soundFile) {
            mReports++;
            mLast = soundFile;
        }

        @Override
        public boolean checkForCancel() {
            return mCancel;
        }
    }

    private String tone() throws Exception {
        File tone = new File(mDir.getRoot(), "tone.m4a");
        // The gain is 0.05 (about -26 dB) before t = 1 s and 1 after it, evaluated per frame; -ac
        // 2 makes the file stereo.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-af",
                "volume='if(lt(t,1),0.05,1)':eval=frame", "-ac", "2", tone.getPath());
        return tone.getPath();
    }

    private static double meanGain(SoundFile soundFile, double fromSec, double toSec) {
        // Seconds become frame indexes by frames per second. For example, at 44100 Hz and 1024
        // samples per frame that is about 43.07, so 1.1 s to 1.9 s covers frames 47 to 80.
        double framesPerSec = (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
        int from = (int) (fromSec * framesPerSec);
        int to = (int) (toSec * framesPerSec);
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += soundFile.getFrameGains()[i];
        }
        return sum / (to - from);
    }

    @Test
    public void toneGivesItsDurationAndLouderLevelsWhereLouder() throws Exception {
        Listener listener = new Listener();
        SoundFile soundFile = SoundFile.create(tone(), listener);

        assertEquals(2.0, soundFile.getDuration(), 0.05);
        // The frame count must equal duration times frames per second, to within one frame.
        assertEquals(soundFile.getDuration() * soundFile.getSampleRate() / soundFile.getSamplesPerFrame(),
                soundFile.getNumFrames(), 1.0);
        assertTrue(listener.mReports > 1);
        assertSame(soundFile, listener.mLast);
        // The loud half is 20 times the amplitude of the quiet half, so its mean gain must be at
        // least 10 times larger.
        assertTrue(meanGain(soundFile, 1.1, 1.9) > 10 * meanGain(soundFile, 0.1, 0.9));
    }

    @Test
    public void notAudioIsRefusedAndACancelledDecodingGivesNothing() throws Exception {
        File text = mDir.newFile("notes.txt");
        Files.write(text.toPath(), "not a sound".getBytes("UTF-8"));
        try {
            SoundFile.create(text.getPath(), new Listener());
            fail("a text file decoded");
        } catch (SoundFile.InvalidInputException expected) {
        }

        Listener cancelled = new Listener();
        cancelled.mCancel = true;
        // A listener that cancels from the start gets null and no progress reports at all.
        assertNull(SoundFile.create(tone(), cancelled));
        assertEquals(0, cancelled.mReports);
    }

    /**
     * Unsized, a pixel is a frame of the sound file; sized, the width shows the video's duration.
     */
    @Test
    public void waveformScaleFollowsTheSoundFile() throws Exception {
        SoundFile soundFile = SoundFile.create(tone(), new Listener());
        WaveformView view = new WaveformView(RuntimeEnvironment.getApplication());
        view.setSoundFile(soundFile);
        // Unsized, one second is a second's worth of frames, rounded to whole pixels.
        int framesPerSec = Math.round((float) soundFile.getSampleRate() / soundFile.getSamplesPerFrame());
        assertEquals(framesPerSec, view.secondsToPixels(1.0));
        assertEquals(view.secondsToPixels(soundFile.getDuration()), view.maxPos());

        // The sound file is set again after the 800 px width and the 0.5 s video duration are in
        // place. The expected scale is 800 / 0.5 = 1600 px per second, so 250 ms is 400 px, and
        // 400 px is 0.25 s.
        view.layout(0, 0, 800, 100);
        view.setVideoDuration(0.5f);
        view.setSoundFile(soundFile);
        assertEquals(1600, view.secondsToPixels(1.0));
        assertEquals(400, view.millisecsToPixels(250));
        assertEquals(0.25, view.pixelsToSeconds(400), 1e-9);
        assertEquals(view.secondsToPixels(soundFile.getDuration()), view.maxPos());
        assertTrue(view.isInitialized());
    }
}
