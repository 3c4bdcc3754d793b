/*
 * Checks which part of a sound SoundViewFragment picks to go with a one-second video, and that a
 * load still running when the screen closes reports nothing. The fragment sits in a bare
 * AppCompatActivity and reports parts to a listener that counts them; awaitPartAfter runs the due
 * main-thread tasks until the count grows. Robolectric's media player gets each file's duration
 * from ShadowMediaPlayer.addMediaInfo. The fragment is made with the hour file and the tone is
 * loaded over it. Drags on the WaveformView are made of touch events with explicit times.
 */
package tv.soldevik.solo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import tv.soldevik.solo.R;
import tv.soldevik.solo.listeners.AudioFrequencyPartListener;
import tv.soldevik.solo.view.WaveformView;

/**
 * The part of a 3 s tone (made here with ffmpeg) that goes with a 1 s video: the callers read
 * its start and end in ms, first at the track's start, then where the waveform was dragged. An
 * hour of silence, whose length is known only once it is all decoded, is still loading when the
 * tone is picked and when the screen closes: it reports nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundViewFragmentTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    /**
     * The number of audioPartGot calls so far; awaitPartAfter polls it and the test compares it
     * before and after the screen closes.
     */
    private int mParts;

    private final AudioFrequencyPartListener mListener = new AudioFrequencyPartListener() {
        @Override
        public void audioPartGot(boolean mixAudio, boolean error, String message) {
            // Any part reported with an error fails this assertion.
            assertEquals(false, error);
            mParts++;
        }

        // The other callbacks are not used by these tests.
        @Override
        public void onChangeAudioClick() {
        }

        @Override
        public void onRemoveAudioClick() {
        }

        @Override
        public void onAudioMixClick(boolean mix) {
        }

        @Override
        public void onNeedRestart(boolean needRestart) {
        }

        @Override
        public void onMoveViewPosition() {
        }
    };

    /** Runs the due main-thread tasks, without moving the clock on, until another part has come. */
    private void awaitPartAfter(int parts) throws InterruptedException {
        // At most 500 rounds of 20 ms, ten seconds, before the assertion reports that no part
        // came.
        for (int i = 0; i < 500 && mParts == parts; i++) {
            Thread.sleep(20);
            // Runs only the tasks due now, so the waveform set-up, posted 500 ms after a part,
            // stays pending.
            ShadowLooper.idleMainLooper();
        }
        assertTrue(mParts > parts);
    }

    private static void touch(WaveformView view, int action, float x, long time) {
        // The y coordinate stays fixed; x carries the drag, and the event time spaces the steps a
        // second apart.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 10, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void chosenPartIsTheVideoLengthInMsAndFollowsTheDrag() throws Exception {
        File tone = new File(mDir.getRoot(), "tone.m4a");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=3", tone.getPath()).redirectErrorStream(true).start();
        assertEquals(0, ffmpeg.waitFor());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(tone)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        File hour = new File(mDir.getRoot(), "hour.flac");
        // Silence at 44.1 kHz for 3600 s, written as FLAC to stdout into the file; -nostdin keeps
        // ffmpeg off the test's input.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono",
                "-t", "3600", "-f", "flac", "-").redirectOutput(hour).start().waitFor());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(hour)),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        SoundViewFragment fragment = SoundViewFragment.newInstance(hour.getPath(), false, 1.0f, mListener);
        // Read before the fragment is added, so the test can join the hour's loader later.
        Thread hourLoader = ReflectionHelpers.getField(fragment, "mLoadSoundFileThread");
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // The tone is picked while the hour is still loading.
        fragment.loadFromFile(tone.getPath());
        awaitPartAfter(0);
        // Waits until the hour's loader thread has ended before the waveform is checked.
        hourLoader.join();
        // the waveform is set up 500 ms after a part arrives
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        WaveformView view = (WaveformView) fragment.getView().findViewById(R.id.wvSoundVisualization);
        // The waveform's end, converted to seconds, is the tone's three seconds within 0.1 s.
        assertEquals(3.0, view.pixelsToSeconds(view.maxPos()), 0.1);
        assertEquals(0, fragment.getStartPos());
        // The first part runs from the start for the video's 1000 ms.
        assertEquals(1000, fragment.getEndPos());

        // dragging left by half the width moves the part half a video length on
        int width = view.getWidth();
        long now = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, width * 0.75f, now);
        touch(view, MotionEvent.ACTION_MOVE, width * 0.25f, now + 1000);
        touch(view, MotionEvent.ACTION_UP, width * 0.25f, now + 2000);
        // From 0.75 to 0.25 of the width: start goes 0 to 500 and end 1000 to 1500, each within 10
        // ms.
        assertEquals(500, fragment.getStartPos(), 10);
        assertEquals(1500, fragment.getEndPos(), 10);

        // picked again, the tone shows a part; its waveform set-up is still due when the screen
        // closes while the hour loads
        int parts = mParts;
        fragment.loadFromFile(tone.getPath());
        awaitPartAfter(parts);
        // The hour is picked, then the screen closes with its load in flight and the tone's
        // waveform set-up still due.
        fragment.loadFromFile(hour.getPath());
        parts = mParts;
        controller.pause().stop().destroy();
        // Runs past the 500 ms set-up delay; no new part may arrive after the screen has closed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(parts, mParts);
    }
}
