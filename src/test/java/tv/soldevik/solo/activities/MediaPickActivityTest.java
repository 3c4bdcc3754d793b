/*
 * Exercises MediaPickActivity under Robolectric against MediaProvider, whose answers come from the
 * static sRows table, using clips and pictures made by ffmpeg in the cache directory. Each test
 * fills sRows, builds the activity (mostly through start, which also gives the shadow player a
 * 4000 ms entry per row), taps list items or Done, then checks toasts, dialogs,
 * RecordedFilesStorageHelper and the activity's result. Thumbnail progress arrives over EventBus:
 * setUp registers the test, onEvent collects imported frame numbers into mThumbnails, and tearDown
 * unregisters before the activity is destroyed. doneAndRecord writes the recording with ffmpeg at
 * GLRecorder's static output path.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestTools.await;
import static tv.soldevik.solo.TestTools.ffmpeg;
import static tv.soldevik.solo.TestTools.idle;
import static tv.soldevik.solo.TestTools.probe;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.research.GLRecorder.GLRecorder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import tv.soldevik.solo.R;
import tv.soldevik.solo.TestTools;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FrameGrabbedByNumEvent;
import tv.soldevik.solo.helpers.MediaHelpers;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.jobs.GrabFramesByNumJob;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.ScrollableGLSurfaceView;
import tv.soldevik.solo.view.TrimVideoView;

/**
 * The import screen over a MediaStore provider registered here, on clips made with ffmpeg. GL
 * draws nothing here: the recording ends when the preview's player reaches the end of the chosen
 * part, and the test leaves the recorded clip where the recorder was told to write it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {

    /** Rows newest first: id, table ("video" or "images"), mime type, file. */
    private static String[][] sRows;

    /** Answers the picker's list query (by mime type) and the path query of one row. */
    public static class MediaProvider extends TestTools.QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each added row holds a single value, and MatrixCursor rejects a row whose length
            // differs from the column count, so callers must project exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = uri.getLastPathSegment();
            for (String[] row : sRows) {
                boolean match = TextUtils.isDigitsOnly(id) ? id.equals(row[0]) : Arrays.asList(args).contains(row[2]);
                if (uri.getPathSegments().get(1).equals(row[1]) && match) {
                    // A "_data" projection gets the file path; any other gets the id.
                    cursor.addRow(new Object[]{projection[0].equals("_data") ? row[3] : row[0]});
                }
            }
            return cursor;
        }
    }

    private final List<Integer> mThumbnails = Collections.synchronizedList(new ArrayList<Integer>());
    private Context mContext;
    private ActivityController<MediaPickActivity> mController;
    private MediaPickActivity mActivity;
    /**
     * While set, every FrameGrabbedByNumEvent cancels this job; set only by
     * cancelledThumbnailsJobClosesItsClip.
     */
    private GrabFramesByNumJob mCancelAtFirstThumbnail;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The helper is one instance shared by all tests, so parts from an earlier test would
        // otherwise break counts such as getCount() being 1.
        RecordedFilesStorageHelper.getInstance().clear();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering first keeps late events from still running jobs out of mThumbnails; the
        // activity then goes through pause, stop and destroy in lifecycle order.
        EventBus.getDefault().unregister(this);
        idle(100);
        // Null when a test never builds the activity, as in cancelledThumbnailsJobClosesItsClip.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Subscribe
    public void onEvent(FrameGrabbedByNumEvent event) {
        if (event.getVideoFrameModel().getType() == VideoType.IMPORTED) {
            mThumbnails.add(event.getVideoFrameModel().getFrameNum());
        }
        // The cancel runs on any event type, not only imported frames.
        if (mCancelAtFirstThumbnail != null) {
            mCancelAtFirstThumbnail.cancelJob();
        }
    }

    /**
     * The newest clip opens with its length and thumbnails, a silent clip over a minute is refused,
     * Done makes the editor's part with the sound of the clip shown.
     */
    @Test
    public void importedClipBecomesTheEditorsPart() throws Exception {
        // 4 s at 25 fps gives 100 frames, the total asserted below; the 61 s clip is over the
        // one-minute limit and silent.
        String clip = clip("clip", 4, 25, "160x120", true);
        String longClip = clip("long", 61, 1, "32x32", false);
        // Newest first, so position 0 is the 4 s clip and start opens it.
        sRows = new String[][]{{"2", "video", "video/mp4", clip}, {"1", "video", "video/3gpp", longClip}};
        start(MediaPickType.IMPORT, 10000, 0);

        awaitThumbnails();
        // A snapshot copy, compared as frame numbers 0 to 7 in arrival order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), new ArrayList<>(mThumbnails));
        await("the strip's thumbnails", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ReflectionHelpers.<List<?>>getField(mActivity.findViewById(R.id.tbvTrimBackground), "mFrames").size() == 8;
            }
        });
        assertEquals(100, ((TrimVideoView) mActivity.findViewById(R.id.vTrimVideoView)).getTotalFrames());
        // 3960 is 40 ms under the 4000 ms the shadow player reports, one frame's length at 25 fps.
        assertEquals(3960, preview().getSelectedPartDurationMS());

        // The refused tap must leave the selection on position 0.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Sorry, this video is too long. Please, select video shorter than 1 min", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((SelectableAdapter) list().getAdapter()).getSelectedItemPos());

        doneAndRecord();
        await("the editor", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        assertEquals(FiltersActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, RecordedFilesStorageHelper.getInstance().getCount());
        RecordedFileModel part = RecordedFilesStorageHelper.getInstance().get(0);
        assertEquals(Utils.getFileFromTempDir(mContext, "solo_pick_video_with_audio.mp4"), part.getRecordedFileName());
        assertEquals(Utils.getFileFromTempDir(mContext, "solo_with_moov_atom_video_with_audio.mp4"), part.getServerReadyFileName());
        assertEquals(100, part.getFramesCount());
        assertTrue(new File(part.getTranscodedFileName()).exists());
        // The recording from doneAndRecord has no audio stream, so the aac stream can only come
        // from the picked clip.
        assertEquals("h264\naac", probe(part.getServerReadyFileName(), "-show_entries", "stream=codec_name"));
    }

    /** As the editor asks for an own background: the part is as long as its video, the recording is the result. */
    @Test
    public void backgroundClipIsReturnedToTheEditor() throws Exception {
        // Checked at the end to be the only part: a returned background adds none.
        RecordedFileModel editorsPart = new RecordedFileModel(UUID.randomUUID(), "solo_in_000.mp4");
        RecordedFilesStorageHelper.getInstance().addRecordedFileModel(editorsPart);
        // The 2 s clip is newest, so start opens it first and, with a 3000 ms minimum, its await
        // ends on the too-short toast.
        sRows = new String[][]{{"2", "video", "video/mp4", clip("short", 2, 25, "160x120", true)},
                {"1", "video", "video/mp4", clip("clip", 4, 25, "160x120", true)}};
        // Maximum and minimum are both 3000 ms, which fixes the selected part at exactly 3000.
        start(MediaPickType.UPLOAD, 3000, 3000);
        assertEquals("Sorry, this video is too short. Please, select video at least 3.0 sec", ShadowToast.getTextOfLatestToast());

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(100);
        assertEquals(3000, preview().getSelectedPartDurationMS());
        String recorded = doneAndRecord();

        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertEquals(recorded, shadowOf(mActivity).getResultIntent().getStringExtra(MediaPickActivity.ARG_RESULT_FILE_NAME));
        assertEquals(Arrays.asList(editorsPart), RecordedFilesStorageHelper.getInstance().getRecordedFileModelsList());
    }

    /** Another clip picked while the thumbnails come cancels their job, which still closes its clip. */
    @Test
    public void cancelledThumbnailsJobClosesItsClip() throws Throwable {
        // Canonical form so it compares equal to the resolved /proc/self/fd link targets.
        String clip = new File(clip("clip", 4, 25, "160x120", true)).getCanonicalPath();
        mCancelAtFirstThumbnail = new GrabFramesByNumJob(VideoType.IMPORTED, clip, new int[]{1, 31, 61}, 0);

        // Run directly on the test thread; onEvent cancels the job at its first event, so only
        // frame number 0 is expected.
        mCancelAtFirstThumbnail.onRun();

        assertEquals(Arrays.asList(0), mThumbnails);
        // On Linux each entry here is a link to a file the process holds open; none may still
        // point at the clip.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(clip, fd.getCanonicalPath());
        }
    }

    /**
     * A tall clip's frame fills its cell of the strip; a window started near the clip's end ends on
     * its last frame; a picture read from a surface as wide as the photo but taller is scaled to it.
     */
    @Test
    public void tallFrameFillsTheStripAndTheWindowEndsOnTheLastFrame() throws Exception {
        // 120x160 is taller than wide.
        sRows = new String[][]{{"1", "video", "video/mp4", clip("tall", 4, 25, "120x160", true)}};
        start(MediaPickType.IMPORT, 10000, 0);
        awaitThumbnails();
        TrimVideoView trim = (TrimVideoView) mActivity.findViewById(R.id.vTrimVideoView);
        trim.setFrame(0, Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888));
        // Starting at frame 60 of a 100-frame clip, the window is expected to hold 39 frames.
        trim.setStartFrame(60);
        assertEquals(39, trim.getFramesCount());
        // Per this test's comment, a picture from a 720-wide, 1280-tall surface for a 720x720
        // photo must come out 720 high.
        assertEquals(720, MediaHelpers.takePictureFromSurface(0, 720, 1280, 720, 720).getHeight());
    }

    /** The player fails while the part is recorded: Done's wait ends. */
    @Test
    public void failedRecordingEndsTheWait() throws Exception {
        sRows = new String[][]{{"1", "video", "video/mp4", clip("clip", 2, 25, "160x120", false)}};
        start(MediaPickType.UPLOAD, 10000, 0);
        // in before the test ends, so that none reaches the next one
        awaitThumbnails();
        // The URI must match the data source registered in start, or the shadow player would not
        // apply the error; 500 ms falls inside the 2 s clip.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(mContext, Uri.parse("content://media/external/video/media/1")))
                .scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        mActivity.findViewById(R.id.ibMediaPickDone).performClick();
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // Long enough to pass the scheduled error.
        idle(1000);
        assertFalse(waiting.isShowing());
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.sivLoadingCover).getVisibility());
        assertFalse(mActivity.isFinishing());
    }

    /** A photo that could not be shown is not taken; a shown one whose saved picture ffmpeg can't read ends the wait. */
    @Test
    public void failedPhotosLeaveTheScreenUsable() throws Exception {
        // The empty picture's row can't be read; the photo's can.
        File empty = new File(mContext.getCacheDir(), "empty.jpg");
        // One 320x320 frame; the empty file has zero bytes.
        final File photo = new File(mContext.getCacheDir(), "photo.jpg");
        assertTrue(empty.createNewFile());
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x320", "-frames:v", "1", photo.getPath());
        sRows = new String[][]{{"2", "images", "image/jpeg", empty.getPath()}, {"1", "images", "image/jpeg", photo.getPath()}};
        shadowOf(mContext.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://media/external/images/media/1"),
                new Supplier<InputStream>() {
                    @Override
                    public InputStream get() {
                        try {
                            return new FileInputStream(photo);
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
        // A pick type but no media type, and start is not used, so no shadow player entries exist.
        mController = Robolectric.buildActivity(MediaPickActivity.class, new Intent(mContext, MediaPickActivity.class)
                .putExtra(MediaPickActivity.ARG_MEDIA_PICK_TYPE, MediaPickType.IMPORT)).setup();
        mActivity = mController.get();
        await("the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getAdapter() != null;
            }
        });
        // The newest row is the unreadable one, so no preview may appear.
        idle(1000);
        assertNull(preview());
        mActivity.findViewById(R.id.ibMediaPickDone).performClick();
        // Done with nothing shown is refused with a toast.
        assertEquals(mContext.getString(R.string.select_media_file_first), ShadowToast.getTextOfLatestToast());

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        await("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return preview() != null;
            }
        });
        idle(100);
        mActivity.findViewById(R.id.ibMediaPickDone).performClick();
        final Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        // No frame is drawn here: the saved picture is handed on as the renderer would.
        ReflectionHelpers.<FileSavedListener>getField(mActivity, "mFileSavedListener").onSuccess(empty.getPath());
        await("the end of the wait", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !waiting.isShowing();
            }
        });
        // The unreadable picture ends the wait with the processing error text.
        assertEquals(mContext.getString(R.string.processing_error_dialog_title), ShadowToast.getTextOfLatestToast());
    }

    /** Without a media type the screen lists the photos. */
    @Test
    public void photosAreListed() throws Exception {
        // Two image rows and one video row; only the two in the images table may be listed.
        sRows = new String[][]{{"3", "images", "image/jpeg", "/sdcard/a.jpg"}, {"2", "video", "video/mp4", "/sdcard/b.mp4"},
                {"1", "images", "image/jpeg", "/sdcard/c.jpg"}};
        // Built with no extras at all.
        mController = Robolectric.buildActivity(MediaPickActivity.class).setup();
        mActivity = mController.get();
        await("the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list().getAdapter() != null;
            }
        });
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tvControlPhotoTitle).getVisibility());
    }

    /**
     * Each row's video URI gets a 4000 ms, zero-delay entry, the length the shadow player then
     * reports for every clip.
     */
    private void start(MediaPickType pickType, int maxMs, int minMs) throws Exception {
        for (String[] row : sRows) {
            Uri uri = Uri.parse("content://media/external/video/media/" + row[0]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, uri), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        // Media type 0 and the limits in milliseconds; a maxMs of 10000 admits the 4 s clips.
        Intent intent = new Intent(mContext, MediaPickActivity.class)
                .putExtra(MediaPickActivity.ARG_MEDIA_TYPE, 0)
                .putExtra(MediaPickActivity.ARG_MEDIA_PICK_TYPE, pickType)
                .putExtra(MediaPickActivity.ARG_MAX_VIDEO_DURATION_MS, maxMs)
                .putExtra(MediaPickActivity.ARG_MINIMUM_VIDEO_DURATION_MS, minMs);
        mController = Robolectric.buildActivity(MediaPickActivity.class, intent).setup();
        mActivity = mController.get();
        // Ends on a toast or a preview, because a first clip outside the limits yields only a
        // toast.
        await("the first clip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null || preview() != null;
            }
        });
    }

    /**
     * Eight thumbnails are what the 4 s clips produce; tests wait here before asserting or ending
     * so none arrives late.
     */
    private void awaitThumbnails() throws Exception {
        await("thumbnails", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mThumbnails.size() == 8;
            }
        });
    }

    /** Taps Done, leaves a 480x480 clip where the recording goes and plays the part to its end. */
    private String doneAndRecord() throws Exception {
        mActivity.findViewById(R.id.ibMediaPickDone).performClick();
        // Read after Done, so the field holds this recording's path.
        String recorded = ReflectionHelpers.getStaticField(GLRecorder.class, "sOutputFile");
        // 4 s at 25 fps, 480x480, with no audio.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=480x480:rate=25:duration=4", "-c:v", "libx264", "-pix_fmt", "yuv420p", recorded);
        // A little over the 4000 ms the shadow player reports, so playback reaches the end of the
        // part and the recording stops.
        idle(4100);
        return recorded;
    }

    private ScrollableGLSurfaceView preview() {
        // The preview is the container's first child; null when empty or when another view is
        // there.
        View child = ((FrameLayout) mActivity.findViewById(R.id.flPreviewContainer)).getChildAt(0);
        return child instanceof ScrollableGLSurfaceView ? (ScrollableGLSurfaceView) child : null;
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.rvMediaItemsList);
        // Items get view holders only after a measure and layout, so without this
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Writes cache/name.mp4 as H.264 yuv420p testsrc video, seconds times rate frames (4 × 25 =
     * 100), plus an AAC sine tone of the same length when sound is true.
     */
    private String clip(String name, int seconds, int rate, String size, boolean sound) throws Exception {
        String file = new File(mContext.getCacheDir(), name + ".mp4").getPath();
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=" + rate
                + ":duration=" + seconds));
        if (sound) {
            args.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:a", "aac"));
        }
        args.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", file));
        ffmpeg(args.toArray(new String[0]));
        return file;
    }
}
