/*
 * Uploads ffmpeg-made clips through UploadVideoJob, then has MaskDownloadManager fetch their masks
 * and collects one FrameArriveEvent per frame. setUp registers the manager and the test on
 * EventBus, and tearDown unregisters both. onEvent stores each mask by frame number and counts
 * down mFramesLeft, which a test sets to the number of frames it expects before it starts a
 * download. Two more tests check that a failed upload stays marked for upload and that a clip the
 * server doesn't know gives no events.
 */
package tv.soldevik.solo.managers;

import android.content.Context;
import android.graphics.Color;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tv.soldevik.solo.events.FrameArriveEvent;
import tv.soldevik.solo.events.ServerConnectedEvent;
import tv.soldevik.solo.jobs.DownloadMaskJob;
import tv.soldevik.solo.jobs.UploadVideoJob;
import tv.soldevik.solo.model.RecordedFileModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.soldevik.solo.TestTools.ffmpeg;

/**
 * Clips go up through UploadVideoJob and their masks come back through MaskDownloadManager, against
 * the local servers (stubs/server/run.sh start). Video masks are 480x480.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskDownloadManagerTest {

    /**
     * A mask is SIDE*SIDE ARGB ints in rows, so pixel (x, y) is at y * SIDE + x.
     */
    private static final int SIDE = 480;

    /**
     * Concurrent, since frame events may be delivered off the test thread; a later mask for the
     * same frame number replaces the earlier one.
     */
    private final Map<Integer, int[]> mMasks = new ConcurrentHashMap<>();
    /**
     * Starts at zero so a frame event that comes before a test sets its own latch blocks nothing;
     * volatile because the test replaces it while the subscriber counts it down.
     */
    private volatile CountDownLatch mFramesLeft = new CountDownLatch(0);
    private volatile boolean mServerConnected;
    private Context mContext;
    private MaskDownloadManager mManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mManager = new MaskDownloadManager(mContext);
        mManager.register();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        mManager.unregister();
    }

    @Subscribe
    public void onEvent(FrameArriveEvent event) {
        mMasks.put(event.getFrameNum(), event.getFrameMaskModel().getARGBMask());
        mFramesLeft.countDown();
    }

    @Subscribe
    public void onEvent(ServerConnectedEvent event) {
        mServerConnected = true;
    }

    @Test
    public void twoUploadedPartsComeBackAsOneMaskPerFrameNumberedAcrossParts() throws Throwable {
        // A 60x60 white square on a dark plain 240x240 clip moves 30 px a frame; the mask is twice the size.
        RecordedFileModel first = uploadedPart("first", 6, 90, 0);
        RecordedFileModel second = uploadedPart("second", 4, 30, 6);
        mFramesLeft = new CountDownLatch(10);

        mManager.download(Arrays.asList(first, second));

        assertTrue("masks arrived: " + mMasks.keySet(), mFramesLeft.await(60, TimeUnit.SECONDS));
        for (int frame = 0; frame < 10; frame++) {
            int[] mask = mMasks.get(frame);
            // Frame 7 belongs to the second part, where it is local frame 1.
            int local = frame < 6 ? frame : frame - 6;
            // The square's left edge is at 20 + 30n, its centre 30 px further on, doubled for the
            // mask: frame 0 gives (20 + 30) * 2 = 100, frame 7 gives (20 + 60) * 2 = 160.
            int centreX = (20 + 30 * local + 30) * 2;
            // The top is at 90 in the first part, so the centre is (90 + 30) * 2 = 240; in the
            // second it is (30 + 30) * 2 = 120.
            int centreY = ((frame < 6 ? 90 : 30) + 30) * 2;
            assertEquals(SIDE * SIDE, mask.length);
            assertEquals("frame " + frame, Color.BLACK, mask[centreY * SIDE + centreX]);
            // 100 px left of the centre lies outside the 120-pixel-wide scaled square, in the
            // background; for frame 0 this is x = 0.
            assertEquals("frame " + frame, Color.GREEN, mask[centreY * SIDE + centreX - 100]);
            assertEquals("frame " + frame, Color.GREEN, mask[SIDE * SIDE - 1]);
        }
    }

    @Test
    public void failedUploadIsMarkedToBeSentAgain() throws Throwable {
        RecordedFileModel model = new RecordedFileModel(UUID.randomUUID(), "missing.mp4");
        // The server-ready file does not exist, so the upload fails.
        model.setServerReadyFileName(new File(mContext.getCacheDir(), "missing.mp4").getPath());

        new UploadVideoJob(mContext, model).onRun();

        // The failure leaves the clip marked to be uploaded again.
        assertTrue(model.needToUpload());
    }

    @Test
    public void unknownClipEndsWithoutEvents() throws Throwable {
        RecordedFileModel model = new RecordedFileModel(UUID.randomUUID(), "never-uploaded.mp4");
        // Ten frames are asked for, but the server knows no such clip, so neither a mask nor a
        // connection event arrives.
        model.setFramesCount(10);

        new DownloadMaskJob(mContext, model).onRun();

        assertTrue(mMasks.isEmpty());
        assertFalse(mServerConnected);
    }

    private RecordedFileModel uploadedPart(String name, int frames, int y, int startFrame) throws Throwable {
        File clip = new File(mContext.getCacheDir(), name + ".mp4");
        // TestTools.ffmpeg writes the clip; overlay's n is the frame index, so each frame moves
        // the square 30 px right at 10 fps.
        ffmpeg("-f", "lavfi", "-i",
                "color=c=0x102080:s=240x240:r=10[bg];color=c=white:s=60x60[fg];[bg][fg]overlay=x='20+30*n':y=" + y,
                "-frames:v", String.valueOf(frames), "-c:v", "mpeg4", "-q:v", "2", clip.getPath());
        RecordedFileModel model = new RecordedFileModel(UUID.randomUUID(), clip.getPath());
        // The clip itself is what gets uploaded.
        model.setServerReadyFileName(clip.getPath());
        model.setFramesCount(frames);
        // The first frame number of this part in the run of frames across parts.
        model.setStartNumFromFrame(startFrame);

        new UploadVideoJob(mContext, model).onRun();

        // A successful upload clears the mark, so a part that failed to upload fails the test
        // here.
        assertFalse(model.needToUpload());
        return model;
    }
}
