/*
 * Runs the share screen end to end on real media. startVideo, music and the photo setup write
 * files with the ffmpeg command-line tool, then start launches the activity with the extras it
 * reads. tap finds a share item by type and clicks it. awaitProcessed pumps the main looper until
 * the progress dialog closes. Saved output is checked with probe and level, and sent intents are
 * checked against packages that install registers with the shadow package manager. The temp files
 * and the record type preference are set before start, and mActivity is what tap and tweet act on.
 */
package tv.soldevik.solo.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.soldevik.solo.R;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.model.ShareItem;
import tv.soldevik.solo.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestTools.ffmpeg;
import static tv.soldevik.solo.TestTools.probe;

/**
 * The share screen as FiltersActivity opens it, on a 2 s clip whose sound is a 300 Hz tone and a
 * 3000 Hz music file, all made here with ffmpeg; the processing runs the real ffmpeg steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /**
     * The two tones are far enough apart that level's narrow band around one passes little of the
     * other, so each can be measured separately in the saved sound.
     */
    private static final int VOICE_HZ = 300;
    private static final int MUSIC_HZ = 3000;

    private Context mContext;
    private ShareActivity mActivity;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Mixing keeps the clip's sound under the music; Save copies the result into the app folder and scans it. */
    @Test
    public void mixedClipIsSavedAndSentToInstalledApps() throws Exception {
        startVideo(true, music());
        String saved = saveAfterProcessing();
        assertEquals("h264\naac", probe(saved, "-show_entries", "stream=codec_name"));
        assertEquals(2.0, Double.parseDouble(probe(saved, "-show_entries", "format=duration")), 0.1);
        // A band mean above -40 dB means that tone is present in the saved mix.
        assertTrue(level(saved, VOICE_HZ) > -40);
        assertTrue(level(saved, MUSIC_HZ) > -40);

        // The shared clip is the temp key-frame file, not the copy in the app folder. Its 2000 ms
        // duration is registered with the shadow metadata retriever by hand, because the shadow
        // does not read real files.
        String shared = Utils.getFileFromTempDir(mContext, "filtered_video_forced_keyframes.mp4");
        ShadowMediaMetadataRetriever.addMetadata(shared, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        install("com.facebook.katana");
        tap(ShareItemType.FACEBOOK);
        Intent sent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertStreams(shared, sent);
        assertEquals("com.facebook.katana", sent.getComponent().getPackageName());
        // Only the first entry logged under the FlurryAgent tag is checked for the click event.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.contains("Action=Facebook share click"));

        tap(ShareItemType.MESSENGER);
        // The MESSENGER package is never installed here, so the tap is expected to open a store
        // page instead of sending.
        assertEquals("market://details?id=com.facebook.orca", shadowOf(mActivity).getNextStartedActivity().getDataString());

        tap(ShareItemType.INSTAGRAM);
        // For the 2 s clip nothing is started; the dialog's message states the 3 s minimum
        // instead.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Make a longer selfie video to share on Instagram (min 3 sec)", message.getText().toString());
    }

    /** Without mixing the music alone is the sound; Twitter gets text and clip from its app, the text from the web page. */
    @Test
    public void musicAloneAndTwitterComposer() throws Exception {
        startVideo(false, music());
        String saved = saveAfterProcessing();
        // Below -50 dB in the voice band shows that the clip's own sound is dropped when
        // ARG_MIX_AUDIO is false.
        assertTrue(level(saved, VOICE_HZ) < -50);
        assertTrue(level(saved, MUSIC_HZ) > -40);

        // Before the app is installed the comment goes to the web address, percent-encoded, so "my
        // clip" becomes my%20clip.
        tweet("my clip");
        assertEquals("https://twitter.com/intent/tweet?text=my%20clip", shadowOf(mActivity).getNextStartedActivity().getDataString());

        install("com.twitter.android");
        tweet("again");
        Intent sent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals("again", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("video/*", sent.getType());
        assertStreams(Utils.getFileFromTempDir(mContext, "filtered_video_forced_keyframes.mp4"), sent);
    }

    /** A failed mix stops with its message; a failed key-frame step still leaves the clip with its sound to share. */
    @Test
    public void failedStepsEndTheProcessing() throws Exception {
        // Three arbitrary bytes under the music file's name give ffmpeg an input it cannot decode,
        // so the mix step fails.
        String broken = Utils.getFileFromTempDir(mContext, "trimmedAudio.mp3");
        new File(broken).getParentFile().mkdirs();
        Files.write(new File(broken).toPath(), new byte[]{1, 2, 3});
        startVideo(true, broken);
        tap(ShareItemType.SAVE);
        awaitProcessed();
        assertEquals(mContext.getString(R.string.error_while_merge_audio), ShadowToast.getTextOfLatestToast());
        // No path may have been scanned after the failure; the list itself is the assertion
        // message.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().toString(), ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        mActivity.finish();

        // A directory at the key-frame output path makes that step fail. mkdirs returns true only
        // if it created the directory, which proves the path was free beforehand.
        assertTrue(new File(Utils.getFileFromTempDir(mContext, "filtered_video_forced_keyframes.mp4")).mkdirs());
        startVideo(false, music());
        String saved = saveAfterProcessing();
        assertEquals("h264\naac", probe(saved, "-show_entries", "stream=codec_name"));
    }

    /** A photo is ready at once and goes out as a JPEG; the photo list has Snapchat. */
    @Test
    public void photoShareSendsThePicture() throws Exception {
        String photo = Utils.getFileFromTempDir(mContext, "solo_filtered_photo.jpg");
        new File(photo).getParentFile().mkdirs();
        // One frame of the lavfi test pattern written to the .jpg path gives a 720x720 JPEG.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=720x720", "-frames:v", "1", photo);
        // These tests use record type 1 for the photo flow and 0, in startVideo, for the video
        // flow.
        PreferenceManager.setRecordType(mContext, 1);
        start(new Intent(mContext, ShareActivity.class).putExtra("ARG_PHOTO_FILE_TO_SHARE", photo));
        // The photo is scanned as soon as the screen opens, before any tap, and it is the only
        // scanned path.
        assertEquals(Arrays.asList(photo), new ArrayList<>(ShadowMediaScannerConnection.getSavedPaths()));

        install("com.facebook.katana");
        tap(ShareItemType.SNAPCHAT);
        // SNAPCHAT must be in the photo list, or tap fails, but with no such package installed its
        // tap starts nothing.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        tap(ShareItemType.FACEBOOK);
        Intent sent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertStreams(photo, sent);
    }

    /** The extras FiltersActivity sends for a video: joined source with sound, the filtered clip, the music. */
    private void startVideo(boolean mix, String music) throws Exception {
        String original = Utils.getFileFromTempDir(mContext, "concatenated.mp4");
        String recorded = Utils.getFileFromTempDir(mContext, "solo_filtered_video.mp4");
        new File(original).getParentFile().mkdirs();
        // The joined source carries the 300 Hz voice track. The filtered clip below has no audio
        // at all, so any sound in the output comes from the source or the music.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=480x480:rate=30:duration=2", "-f", "lavfi",
                "-i", "sine=frequency=" + VOICE_HZ + ":duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", original);
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=480x480:rate=30:duration=2", "-c:v", "libx264", "-pix_fmt", "yuv420p", recorded);
        PreferenceManager.setRecordType(mContext, 0);
        // ARG_VIDEO_DURATION matches the 2 s length of both clips, in milliseconds.
        start(new Intent(mContext, ShareActivity.class)
                .putExtra("ARG_ORIGINAL_VIDEO", original)
                .putExtra("ARG_MIX_AUDIO", mix)
                .putExtra("ARG_VIDEO_FILE_TO_SHARE", recorded)
                .putExtra("ARG_AUDIO_FILE_TO_SHARE", music)
                .putExtra("ARG_VIDEO_DURATION", 2000L));
    }

    private String music() throws Exception {
        String music = Utils.getFileFromTempDir(mContext, "trimmedAudio.mp3");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=" + MUSIC_HZ + ":duration=2", music);
        return music;
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume to visible before any tap.
        mActivity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** Taps Save while the clip is processed and returns the copy in the app folder, which is scanned. */
    private String saveAfterProcessing() throws Exception {
        tap(ShareItemType.SAVE);
        awaitProcessed();
        // Exactly one file is expected in the Movies/Solo folder: the copy made by this single
        // save.
        File[] inFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Solo").listFiles();
        assertEquals(1, inFolder.length);
        String saved = inFolder[0].getAbsolutePath();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
        // The toast shows the path relative to external storage, with a line break after "File
        // saved to".
        assertEquals("File saved to\n/Movies/Solo/" + new File(saved).getName(), ShadowToast.getTextOfLatestToast());
        return saved;
    }

    /** The tap shows the progress dialog; runs the main looper until it is gone, at most 60 s. */
    private void awaitProcessed() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Each pass advances the looper clock by 100 ms, so posted callbacks run. The 20 ms real
        // sleep gives the background ffmpeg work time to progress. The 60 s limit is wall-clock
        // time.
        for (long end = System.currentTimeMillis() + 60000; progress.isShowing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertFalse("still processing", progress.isShowing());
    }

    @SuppressWarnings("unchecked")
    private void tap(ShareItemType type) {
        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.rvShareList);
        // An exact 20000 px tall measure lays out every item at once, so any position has a view
        // holder without scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        FastAdapter<ShareItem> adapter = (FastAdapter<ShareItem>) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The first item of the wanted type is clicked, and the looper is idled so whatever
            // the click posts also runs.
            if (adapter.getItem(i).getItemType() == type) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A type missing from the list fails the test instead of silently doing nothing.
        fail("no " + type);
    }

    /** Taps Twitter and posts the comment. */
    private void tweet(String comment) {
        tap(ShareItemType.TWITTER);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etShareComment)).setText(comment);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent's stream is the file. */
    private void assertStreams(String file, Intent sent) {
        assertEquals(Uri.fromFile(new File(file)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Marks the app installed with an activity that takes ACTION_SEND. */
    private void install(String packageName) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(mContext.getPackageManager()).installPackage(info);
        // The activity name is built from the package, so the intent filter has a component to
        // attach to.
        ComponentName activity = new ComponentName(packageName, packageName + ".Share");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** Mean volume (dB) of the audio in a narrow band around hz. */
    private static double level(String file, int hz) throws Exception {
        // A band-pass at hz with Q 20, then volumedetect, reports the mean level of just that
        // band. The output goes to the null muxer, and stderr is merged into stdout, where ffmpeg
        // prints the statistics.
        Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-i", file, "-vn", "-af",
                "bandpass=f=" + hz + ":width_type=q:w=20,volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        // The \A delimiter reads the whole log as one token. Reading it before waitFor keeps a
        // full pipe from stalling the process.
        String log = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        process.waitFor();
        Matcher matcher = Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(log);
        // If no mean_volume line was printed, the whole log becomes the failure message.
        assertTrue(log, matcher.find());
        return Double.parseDouble(matcher.group(1));
    }
}
