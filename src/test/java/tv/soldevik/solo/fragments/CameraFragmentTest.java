/*
 * Drives CameraActivity through Robolectric's activity controller and checks what its camera
 * screen shows and keeps after taps, held touches and timer waits. Each test calls start() for a
 * fresh activity, acts through click, touchRecord and recordSegment, and lets background threads
 * and the main looper catch up through waitUntil. setUp stores the permissions and preferences
 * before any activity exists, so the activity reads them when it is created. tearDown shuts the
 * activity and waits until no encoder thread is left, so no recording reaches into the next test.
 */
package tv.soldevik.solo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestTools.idle;
import static tv.soldevik.solo.TestTools.serverFile;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import tv.soldevik.solo.R;
import tv.soldevik.solo.activities.CameraActivity;
import tv.soldevik.solo.activities.FiltersActivity;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.CameraGLView;
import tv.soldevik.solo.view.CustomProgressBar;

/**
 * The camera screen in CameraActivity, permissions granted. There is no camera picture here, but
 * the encoders run on Robolectric's codec and muxer, so a press of the record button opens the
 * segment's file; the test puts an ffmpeg-made clip there, as the encoder would leave it.
 * The upload goes to the local servers (stubs/server/run.sh start).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    /**
     * The current activity's controller; null until start() runs, so tearDown only shuts an
     * activity down when one was built.
     */
    private ActivityController<CameraActivity> mController;
    private CameraActivity mActivity;

    @Before
    public void setUp() {
        // Granted on the application before the activity is built, so the camera screen finds them
        // already granted when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both preferences are stored before start() builds the activity, so it reads them at
        // creation; the video tab stays allowed unless a test turns the switch on itself.
        PreferenceManager.setShowIntro(RuntimeEnvironment.getApplication(), false);
        RemoteConfigManager.setDisableVideo(RuntimeEnvironment.getApplication(), false);
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            // Pause comes first so that a recording in progress is stopped before the activity is
            // destroyed.
            mController.pause().stop().destroy();
        }
        // A recording that the pause stopped ends on the encoders' threads; its ffmpeg steps are
        // dropped, so nothing of it reaches the next test.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every live thread by name; waitUntil calls this until neither
                // MediaVideoEncoder nor MediaAudioEncoder remains, and fails the test after a
                // minute.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().matches("Media(Video|Audio)Encoder")) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Lets the main-thread tasks the ending encoders posted run before any ffmpeg run the app
        // still has going is killed.
        idle(0);
        FFMpegUtils.killCurrentProcess(RuntimeEnvironment.getApplication());
    }

    /**
     * Destroys any earlier activity first, so a test may call start() twice to have changed
     * settings read afresh.
     */
    private void start() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // setup() takes the activity through create, start, resume and visible in one call.
        mController = Robolectric.buildActivity(CameraActivity.class).setup();
        mActivity = mController.get();
        idle(0);
    }

    /**
     * Looks up the current activity only; after a second start() a test has to fetch its views
     * again, as the tab test does with the TabLayout.
     */
    private View view(int id) {
        return mActivity.findViewById(id);
    }

    /** ButterKnife lets the next click through once the main looper has run. */
    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    /** Runs the main looper until the condition holds, for at most a minute. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 1200 rounds of 50 ms, which is the minute: each round gives background threads
        // real time, then runs the main looper 50 ms on so that posted and delayed tasks fire.
        for (int i = 0; i < 1200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // Asserting the final call makes a timeout fail here instead of letting the caller go on.
        assertTrue(condition.call());
    }

    private static AlertDialog latestAlert() {
        // The cast expects the latest dialog to be an AppCompat AlertDialog; a dialog of another
        // class throws ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void touchRecord(int action) {
        // Press and release are sent as separate down and up events rather than a click, so a test
        // can hold the button between them.
        view(R.id.ibRecord).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holds the record button while a one-second 480x640 clip lands where the encoder writes. */
    private void recordSegment() throws Exception {
        touchRecord(MotionEvent.ACTION_DOWN);
        // The name comes from the helper's current count: with no segments it is solo_in_000.mp4,
        // after one it is solo_in_001.mp4.
        String file = Utils.getFileFromTempDir(mActivity,
                String.format("solo_in_%03d.mp4", RecordedFilesStorageHelper.getInstance().getCount()));
        // A test pattern at 30 fps with a sine tone, cut to one second, gives the 30 frames and
        // 1000 ms that the segment test asserts.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=480x640:rate=30",
                "-f", "lavfi", "-i", "sine", "-t", "1", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", file)
                .redirectErrorStream(true).start();
        // A non-zero exit means ffmpeg failed and no usable clip was written, so the test stops
        // here.
        assertEquals(0, ffmpeg.waitFor());
        touchRecord(MotionEvent.ACTION_UP);
        // The segment is registered only after the button is released, and not at once, so the
        // test polls the helper until it reports a file.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded();
            }
        });
    }

    private void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast is compared, so a second wait for the same text passes
                // only once another toast has come between.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void tabsFollowTheRemoteDisableVideoSwitch() {
        start();
        TabLayout tabs = (TabLayout) view(R.id.tlVideoPhotoTabs);
        assertEquals(0, tabs.getSelectedTabPosition());
        tabs.getTabAt(1).select();
        // The photo tab hides the add-sound button, and the video tab shows it again.
        assertEquals(View.GONE, view(R.id.ibAddSound).getVisibility());
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, view(R.id.ibAddSound).getVisibility());

        RemoteConfigManager.setDisableVideo(mActivity, true);
        RemoteConfigManager.setDisableVideoMessage(mActivity, "Video is off today");
        // The switch is read when the activity is created, so the screen is rebuilt to pick it up.
        start();
        tabs = (TabLayout) view(R.id.tlVideoPhotoTabs);
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        // Selecting the video tab while video is off shows the remote message instead of
        // switching.
        AlertDialog dialog = latestAlert();
        assertEquals("Video is off today", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // After OK the photo tab is still selected.
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void switchCameraResetsTheTorchWhichOnlyTheBackCameraHas() {
        // The front camera feature is declared so that the screen has a second camera to switch
        // to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        start();
        View camera = view(R.id.ivChangeCamera);
        View torch = view(R.id.ivFlashMode);
        assertTrue(camera.isSelected());
        click(R.id.ivFlashMode);
        // While the camera button is selected, the flash button does not toggle.
        assertFalse(torch.isSelected());

        click(R.id.ivChangeCamera);
        assertFalse(camera.isSelected());
        click(R.id.ivFlashMode);
        // With the camera button unselected the flash toggles on and off with each press.
        assertTrue(torch.isSelected());
        click(R.id.ivFlashMode);
        assertFalse(torch.isSelected());
        click(R.id.ivFlashMode);
        click(R.id.ivChangeCamera);
        assertTrue(camera.isSelected());
        // The flash was left on before the switch; switching back clears it.
        assertFalse(torch.isSelected());
    }

    @Test
    public void timerRecordsAfterFiveSecondsUnlessBackCancelsIt() {
        start();
        CustomProgressBar progress = (CustomProgressBar) view(R.id.pbRecordProgress);
        click(R.id.ibTimerButton);
        // Two seconds into the countdown the count image shows and the settings row is hidden.
        idle(2000);
        assertEquals(View.VISIBLE, view(R.id.ivCountTimer).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.llCameraSettingsContainer).getVisibility());
        click(R.id.btnBack);
        // Six seconds after the timer started, past the five-second mark, the cancelled countdown
        // has left nothing recorded.
        idle(4000);
        assertEquals(View.GONE, view(R.id.ivCountTimer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llCameraSettingsContainer).getVisibility());
        assertEquals(0, progress.getProgress());

        click(R.id.ibTimerButton);
        idle(4900);
        // At 4.9 s the countdown has not yet started recording.
        assertEquals(0, progress.getProgress());
        idle(1100);
        assertEquals(View.GONE, view(R.id.ivCountTimer).getVisibility());
        // At 6 s recording has begun and progress has moved.
        assertTrue(progress.getProgress() > 0);
        // No segment was kept before, so this first one is solo_in_000.mp4.
        assertTrue(new File(Utils.getFileFromTempDir(mActivity, "solo_in_000.mp4")).exists());
    }

    @Test
    public void backDiscardsTheRecordedSegments() throws Exception {
        start();
        recordSegment();
        // Next appears once a segment exists.
        assertEquals(View.VISIBLE, view(R.id.btnNext).getVisibility());
        click(R.id.btnBack);
        // Back asks for confirmation; the positive button discards the segments.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded());
        assertEquals(0, ((CustomProgressBar) view(R.id.pbRecordProgress)).getProgress());
        assertEquals(View.INVISIBLE, view(R.id.btnNext).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btnBack).getVisibility());
    }

    @Test
    public void segmentGoesThroughMoovAtomUploadTranscodeAndLastFrameWhileNextWaitsForIt() throws Exception {
        start();
        // Turns on the last-frame overlay that is checked at the end of this test.
        click(R.id.ivShowLastFrame);
        recordSegment();
        final RecordedFileModel segment = RecordedFilesStorageHelper.getInstance().get(0);

        // Pressed while the segment is still in ffmpeg: the editor opens once it is through.
        click(R.id.btnNext);
        // The waiting dialog shown by Next while the segment is still in ffmpeg.
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        Intent editor = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FiltersActivity.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.hasExtra("ARG_RECORDED_AUDIO"));
        assertEquals(0, PreferenceManager.getRecordType(mActivity));
        // The wait closes when the editor starts.
        assertFalse(waiting.isShowing());

        String serverReady = new String(Files.readAllBytes(new File(segment.getServerReadyFileName()).toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(serverReady.indexOf("moov") < serverReady.indexOf("mdat"));
        assertTrue(new File(segment.getTranscodedFileName()).length() > 0);
        // One second at 30 fps, as recordSegment made it.
        assertEquals(30, segment.getFramesCount());
        assertEquals(1000, segment.getVideoDurationMS());

        // The upload lands under clips/ on the local server, named by the segment's UUID.
        final File uploaded = serverFile("clips/" + segment.getFileUUID() + ".mp4");
        final ImageView lastFrame = (ImageView) view(R.id.ivLastFrame);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploaded.exists() && lastFrame.getVisibility() == View.VISIBLE;
            }
        });
        // The uploaded file has the server-ready file's length.
        assertEquals(new File(segment.getServerReadyFileName()).length(), uploaded.length());
        // The overlay bitmap is as wide as the 480-pixel clip, and it is drawn at half opacity.
        assertEquals(480, ((BitmapDrawable) lastFrame.getDrawable()).getBitmap().getWidth());
        assertEquals(0.5f, lastFrame.getAlpha(), 0f);
    }

    /** There is no camera picture here, so the shutter fails; so does a saved picture that is empty. Each closes the wait. */
    @Test
    public void failedPhotoClosesTheWaitingDialog() throws Exception {
        start();
        ((TabLayout) view(R.id.tlVideoPhotoTabs)).getTabAt(1).select();
        touchRecord(MotionEvent.ACTION_DOWN);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // With no camera picture the shutter fails; its toast comes and the wait closes.
        waitForToast(mActivity.getString(R.string.error_while_taking_picture));
        assertFalse(waiting.isShowing());

        // The camera's answer waits on its GL thread while the saved picture is handed on.
        final CountDownLatch hold = new CountDownLatch(1);
        ((CameraGLView) view(R.id.cameraView)).queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        touchRecord(MotionEvent.ACTION_DOWN);
        assertTrue(waiting.isShowing());
        // An empty file where the picture is saved, to be handed to the fragment as if it had been
        // taken.
        File photo = new File(Utils.getFileFromTempDir(mActivity, "solo_in_000.jpg"));
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        // The fragment's private listener is read by reflection, so the saved path can be handed
        // on directly.
        FileSavedListener saved = ReflectionHelpers.getField(mActivity.getSupportFragmentManager()
                .findFragmentByTag(CameraFragment.TAG), "mFileSavedListener");
        saved.onSuccess(photo.getPath());
        waitForToast("Error while processing photo");
        // Read before the latch opens, so it shows what the empty picture's failure alone did to
        // the dialog.
        boolean closed = !waiting.isShowing();
        hold.countDown();
        // The camera's own error arrives only after the GL thread is free; it differs from the
        // last toast, so this wait can tell it apart.
        waitForToast(mActivity.getString(R.string.error_while_taking_picture));
        assertTrue(closed);
    }

    /** A segment file that can't be made leaves the controls free; one ffmpeg can't read ends Next's wait in Retry. */
    @Test
    public void failedRecordingAndSegmentStepsLeaveTheScreenUsable() throws Exception {
        start();
        // A directory stands where the segment file goes, so the recording can't create it.
        File segment = new File(Utils.getFileFromTempDir(mActivity, "solo_in_000.mp4"));
        assertTrue(segment.mkdirs());
        touchRecord(MotionEvent.ACTION_DOWN);
        touchRecord(MotionEvent.ACTION_UP);
        // The toast is up as soon as the release is handled, and the flash button still answers
        // afterwards.
        assertEquals("Error while recording video", ShadowToast.getTextOfLatestToast());
        click(R.id.ivFlashMode);
        assertTrue(view(R.id.ivFlashMode).isSelected());

        // With no camera picture here the encoders leave a file that ffmpeg can't read.
        assertTrue(segment.delete());
        touchRecord(MotionEvent.ACTION_DOWN);
        // The button is held 200 ms so that the encoders write a file, which ffmpeg then can't
        // read.
        idle(200);
        touchRecord(MotionEvent.ACTION_UP);
        // One main-looper task at a time, so that Next comes before ffmpeg's answer.
        for (int i = 0; i < 6000 && !RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded(); i++) {
            // At most 6000 rounds of 10 ms, a minute, until the segment is registered.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Clicked without running the looper, so the waiting dialog is up before ffmpeg's failure
        // is handled.
        view(R.id.btnNext).performClick();
        final Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failure replaces the waiting dialog with an alert, so the wait ends once the
                // latest dialog is another one.
                return ShadowDialog.getLatestDialog() != waiting;
            }
        });
        assertFalse(waiting.isShowing());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The alert's positive button leaves no recorded segments.
        assertFalse(RecordedFilesStorageHelper.getInstance().isAnyFilesRecorded());
    }
}
