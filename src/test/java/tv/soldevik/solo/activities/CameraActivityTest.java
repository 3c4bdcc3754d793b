/*
 * Tests CameraActivity, the launcher, under Robolectric, using real media from ffmpeg and a config
 * served by the local test server. start() builds and resumes an activity and remembers it so
 * tearDown can destroy every one. Some tests start more than one activity to see what a later
 * launch does. Each test first sets the intro flag in preferences and, where needed, the served
 * config file.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestTools.ffmpeg;
import static tv.soldevik.solo.TestTools.serverFile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.soldevik.solo.R;
import tv.soldevik.solo.fragments.CameraFragment;
import tv.soldevik.solo.fragments.intro.IntroFragment;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.services.UpdateRemoteConfigService;

/**
 * The launcher: the intro on the first start, the camera screen after it and on later starts, and
 * the answers the activity hands on to the camera screen, and the remote config's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * Every activity a test starts, so each one can be destroyed at the end.
     */
    private final List<ActivityController<CameraActivity>> mStarted = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<CameraActivity> controller : mStarted) {
            // Each is taken down in full so none outlives the test.
            controller.pause().stop().destroy();
        }
    }

    private CameraActivity start() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        mStarted.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void tap(ViewPager pager) {
        long now = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart: a tap, not a swipe.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void permissionAnswerAndPickedTrackReachTheCameraScreen() throws Exception {
        // Skips the intro so the camera screen opens at once.
        PreferenceManager.setShowIntro(RuntimeEnvironment.getApplication(), false);
        CameraActivity activity = start();
        View record = activity.findViewById(R.id.ibRecord);
        // Recording stays off until the camera permission is answered.
        assertFalse(record.isEnabled());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission
        // is answered as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertTrue(record.isEnabled());

        // The picked track (longer than the 10 s a recording may take) opens in the sound panel.
        activity.findViewById(R.id.ibAddSound).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AudioPickActivity.class.getName(), pick.getComponent().getClassName());
        File track = new File(activity.getCacheDir(), "track.m4a");
        // A 12 s sine tone in AAC.
        ffmpeg("-f", "lavfi", "-i", "sine", "-t", "12", "-c:a", "aac", track.getPath());
        // Robolectric's MediaPlayer needs media info for this file: 12000 ms long, prepared with
        // no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(track)),
                new ShadowMediaPlayer.MediaInfo(12000, 0));
        // Answers the pick as AudioPickActivity would, with the path and the text to show.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("PARAM_TRACK", track.getPath()).putExtra("PARAM_TRACK_TEXT", "Sine - Tester"));
        assertEquals("Sine - Tester", ((TextView) activity.findViewById(R.id.tvTrackName)).getText().toString());
        // Polls for up to 30 s (600 turns of 50 ms), running the main looper each turn, until the
        // sound panel shows.
        for (int i = 0; i < 600 && activity.findViewById(R.id.flSoundContainer).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flSoundContainer).getVisibility());
        assertTrue(activity.findViewById(R.id.ibAddSound).isSelected());
    }

    @Test
    public void firstStartShowsTheIntroUntilItsLastPageIsTappedThenTheCamera() {
        // Intro on, as on a first start.
        PreferenceManager.setShowIntro(RuntimeEnvironment.getApplication(), true);
        CameraActivity activity = start();
        FragmentManager fragments = activity.getSupportFragmentManager();
        assertNotNull(fragments.findFragmentByTag(IntroFragment.TAG));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vpIntroViewPager);
        // Four pages, with the first page's indicator selected.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.ibPageIndicator0).isSelected());

        // A tap on the first page does not leave the intro.
        tap(pager);
        assertNull(fragments.findFragmentByTag(CameraFragment.TAG));

        // Jumps to the last page without animation.
        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.ibPageIndicator3).isSelected());
        tap(pager);
        assertNotNull(fragments.findFragmentByTag(CameraFragment.TAG));
        assertNull(fragments.findFragmentByTag(IntroFragment.TAG));
        // The intro's pages went with it.
        assertEquals(Arrays.asList(fragments.findFragmentByTag(CameraFragment.TAG)), fragments.getFragments());
        // Finishing the intro clears the flag, so the launch below goes straight to the camera.
        assertFalse(PreferenceManager.getShowIntro(activity));

        CameraActivity later = start();
        assertNotNull(later.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG));
        assertNull(later.getSupportFragmentManager().findFragmentByTag(IntroFragment.TAG));
    }

    /** stubs/server serves this config; the refresh runs as SoloApp's start runs it. */
    private static void serve(File config, String json) throws Exception {
        // The served file is replaced, then the service runs at once on this thread, so the new
        // config is stored before the activity starts.
        Files.write(config.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Robolectric.buildIntentService(UpdateRemoteConfigService.class, new Intent()).create().handleIntent();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void servedMessagesShowOnceAndABlockedAppOnlyClosesTheLauncher() throws Exception {
        PreferenceManager.setShowIntro(RuntimeEnvironment.getApplication(), false);
        File config = serverFile("app_config.json");
        // Kept so the finally block can put the served file back for the other tests.
        String shipped = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        try {
            serve(config, shipped);
            start();
            // The shipped config carries no messages, so no dialog shows.
            assertNull(ShadowDialog.getLatestDialog());

            String messages = new JSONObject(shipped).put("startup_message", "Welcome back")
                    .put("upgrade_message", "Version 2 is out").toString();
            serve(config, messages);
            start();
            Dialog shown = ShadowDialog.getLatestDialog();
            assertEquals("Welcome back\n\nVersion 2 is out", message(shown));
            // With the same messages served again, the latest dialog is still the first one, so
            // nothing is shown twice.
            serve(config, messages);
            start();
            assertSame(shown, ShadowDialog.getLatestDialog());

            serve(config, new JSONObject(shipped).put("startup_message", "Down for maintenance")
                    .put("block_application", true).toString());
            CameraActivity blocked = start();
            AlertDialog block = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(message(block), message(block).endsWith("\n\nDown for maintenance"));
            assertFalse(blocked.isFinishing());
            // Pressing the button finishes the blocked launcher.
            block.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(blocked.isFinishing());
        } finally {
            // Restored even when an assertion fails.
            Files.write(config.toPath(), shipped.getBytes(StandardCharsets.UTF_8));
        }
    }
}
