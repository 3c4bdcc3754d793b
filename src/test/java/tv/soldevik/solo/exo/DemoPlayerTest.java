/*
 * Tests DemoPlayer on Robolectric's shadow MediaPlayer and MediaExtractor. newPlayer registers a
 * fake 1 s clip under a file URI, with a video track whose frame rate is an int, a float or
 * absent. It also records every state change and frame report into the shared fields. play
 * advances the main looper's clock, so playback moves on without real waiting. JUnit makes a new
 * instance for each test, so those fields start empty each time.
 */
package tv.soldevik.solo.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.soldevik.solo.model.FrameMaskModel;
import tv.soldevik.solo.view.VideoSurfaceView;
import tv.soldevik.solo.view.VideoViewRenderer;

/**
 * DemoPlayer as VideoViewRenderer drives it, on Robolectric's MediaPlayer (a 1 s clip).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoPlayerTest {

    private final List<Integer> mStates = new ArrayList<>();
    private final List<Integer> mFrames = new ArrayList<>();
    private long mPts;

    @Test
    public void playsToTheEndAndReportsEnded() throws Exception {
        // 25 fps makes each frame 40 ms long.
        DemoPlayer player = newPlayer("clip.mp4", 25);
        player.prepare();
        player.start();
        // At 500 ms the 1000 ms clip is mid-play; 600 ms more runs it past its end.
        play(500);
        assertTrue(player.isPlaying());
        play(600);
        assertFalse(player.isPlaying());
        // Two READY entries are expected between PREPARING and ENDED.
        assertEquals(Arrays.asList(DemoPlayer.STATE_PREPARING, DemoPlayer.STATE_READY, DemoPlayer.STATE_READY,
                DemoPlayer.STATE_ENDED), mStates);
    }

    @Test
    public void seekPauseAndDurationAnswerFromThePlayer() throws Exception {
        DemoPlayer player = newPlayer("clip.mp4", 25);
        player.prepare();
        assertEquals(1000, player.getDuration());
        player.start();
        play(400);
        player.pause();
        play(200);
        assertFalse(player.isPlaying());
        // 400 ms at 25 fps is frame 10; the 200 ms while paused must not advance it.
        assertEquals(10, last(mFrames));

        player.seekTo(800);
        play(0);
        // Seeking to 800 ms while paused reports frame 20 (0.8 × 25) with its pts in microseconds.
        assertEquals(20, last(mFrames));
        assertEquals(800000, mPts);

        // after a seek the frame before it is not reported again
        mFrames.clear();
        player.seekTo(0);
        player.start();
        play(0);
        // Only frame 0 is reported, not frame 20 again from before the seek.
        assertEquals(Arrays.asList(0), mFrames);
    }

    @Test
    public void framesFollowPositionAndTheClipsFrameRate() throws Exception {
        // an int rate, a float rate, no rate (30 fps)
        Object[] rates = {25, 12.5f, null};
        // The frame is seconds times fps, truncated: 0.4 × 25 = 10, 0.4 × 12.5 = 5, and 0.4 × 30 =
        // 12.
        int[] frameAt400Ms = {10, 5, 12};
        for (int i = 0; i < rates.length; i++) {
            // Each rate gets its own file name, so its track is registered under its own data
            // source.
            DemoPlayer player = newPlayer("clip" + i + ".mp4", rates[i]);
            player.prepare();
            player.start();
            play(400);
            assertEquals("rate " + rates[i], frameAt400Ms[i], last(mFrames));
            assertEquals(400000, mPts);
            player.release();
        }
    }

    /** The renderer plays a 40 s clip at 10 fps; a mask that loads on its last frame, 399, is taken. */
    @Test
    public void maskLoadingOnTheLastFrameIsTaken() throws Exception {
        DemoPlayer player = newPlayer("long.mp4", 10);
        // The same data source is registered again as 40000 ms, after newPlayer gave it 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("file:///sdcard/long.mp4")), new ShadowMediaPlayer.MediaInfo(40000, 0));
        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication(), false);
        VideoViewRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.setDemoPlayer(player);
        // 400 frames at 10 fps is 40 s. 39950 ms is 399.5 frames, so the current frame is the last
        // one, 399.
        renderer.setTotalFramesCount(400);
        renderer.onSurfaceCreated(null, null);
        renderer.requestPlay(true);
        play(39950);
        assertEquals(399, (int) ReflectionHelpers.getField(renderer, "mCurrentFrame"));
        // The mask has one int per pixel of the 480x480 video.
        renderer.setMask(0, new FrameMaskModel(new int[480 * 480]));
        renderer.onDrawFrame(null);
        // Drawing with the mask taken on the last frame must leave the player playing.
        assertTrue(player.isPlaying());
    }

    private DemoPlayer newPlayer(String name, Object frameRate) {
        Uri uri = Uri.parse("file:///sdcard/" + name);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        // The clip lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 480, 480);
        if (frameRate instanceof Integer) {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, (Integer) frameRate);
        } else if (frameRate instanceof Float) {
            format.setFloat(MediaFormat.KEY_FRAME_RATE, (Float) frameRate);
        }
        // The track needs only its format; its sample data is empty.
        ShadowMediaExtractor.addTrack(source, format, new byte[0]);

        DemoPlayer player = new DemoPlayer(new ExtractorRendererBuilder(RuntimeEnvironment.getApplication(), "test", uri));
        player.addListener(new DemoPlayer.Listener() {
            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                mStates.add(playbackState);
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            }
        });
        player.setOnFrameChangeListener(new DemoPlayer.OnFrameChangeListener() {
            @Override
            public void onFrameChanged(int frame, long pts) {
                mFrames.add(frame);
                mPts = pts;
            }
        });
        return player;
    }

    private static void play(long ms) {
        // Time advances by exactly ms and only tasks due by then run; play(0) runs only what is
        // already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static int last(List<Integer> list) {
        return list.get(list.size() - 1);
    }
}
