/*
 * Tests FiltersActivity, the editor, from recorded parts to the share screen. open() builds two
 * parts with ffmpeg, stores them as the camera screen would and starts the activity. showVideo()
 * waits for the joined clip's view and plays the surface callbacks on its GL thread; start() does
 * both. Helpers tap buttons, pick tracks through receiveResult and export via Next. They check the
 * view's renderer through reflection, after flushing its GL queue. The events this test subscribes
 * to in setUp record filter strengths and arriving masks.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestTools.await;
import static tv.soldevik.solo.TestTools.ffmpeg;
import static tv.soldevik.solo.TestTools.idle;
import static tv.soldevik.solo.TestTools.probe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.path.android.jobqueue.JobManager;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tv.soldevik.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.events.FilterAdjusterChangeEvent;
import tv.soldevik.solo.events.FrameArriveForVideoPartEvent;
import tv.soldevik.solo.helpers.FilterPreviewGenerator;
import tv.soldevik.solo.jobs.UploadVideoJob;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.model.ComplexFilterModel;
import tv.soldevik.solo.model.CustomBGVideoItem;
import tv.soldevik.solo.model.FilterPreviewItem;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.VideoSurfaceView;
import tv.soldevik.solo.view.VideoViewRenderer;

/**
 * The editor as the camera screen leaves it: two recorded parts (6 and 4 frames at 10 fps) made
 * with ffmpeg, masks from the local servers (stubs/server/run.sh start). GL does not run here: the
 * test does what Android does once the view's surface exists (the renderer hears of it on the GL
 * thread) and nothing is drawn, so a recording ends where the app ends it, at the player's end.
 * Every clip plays 1 s on Robolectric's MediaPlayer, but short.m4a 0.5 s, shorter than the clip.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersActivityTest {

    /**
     * Every strength change posted, in order; the tests read the last one.
     */
    private final List<FilterAdjusterChangeEvent> mAdjustments = new ArrayList<>();
    /**
     * Counts the masks that reach the editor; atomic because each event is counted on whichever
     * thread posts it.
     */
    private final AtomicInteger mMasksFromServer = new AtomicInteger();
    private Context mContext;
    private ActivityController<FiltersActivity> mController;
    private FiltersActivity mActivity;
    private VideoSurfaceView mVideoView;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The one source whose player reports 500 ms; every other source reports 1000 ms.
        final DataSource shortTrack = DataSource.toDataSource(mContext, Uri.fromFile(new File(mContext.getCacheDir(), "short.m4a")));
        // Parts left by an earlier test must not be joined with this test's parts.
        RecordedFilesStorageHelper.getInstance().clear();
        // 0 opens the video editor; the photo test sets 1.
        PreferenceManager.setRecordType(mContext, 0);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration in ms, with a 0 ms preparation delay.
                return new ShadowMediaPlayer.MediaInfo(source.equals(shortTrack) ? 500 : 1000, 0);
            }
        });
        // Registered so the two onEvent methods hear the editor's events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistered first; 100 ms of looper time then lets posted work run before the activity
        // goes.
        EventBus.getDefault().unregister(this);
        idle(100);
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Subscribe
    public void onEvent(FilterAdjusterChangeEvent event) {
        mAdjustments.add(event);
    }

    @Subscribe
    public void onEvent(FrameArriveForVideoPartEvent event) {
        mMasksFromServer.incrementAndGet();
    }

    /** The parts are joined with the camera's sound, masks reach the view, play/pause, export. */
    @Test
    public void partsAreJoinedMaskedPlayedAndExported() throws Throwable {
        // Uploaded parts get their masks from the server; the camera's sound is a 2 s tone.
        start(true, tone("camera_audio.m4a", 2));
        String joined = Utils.getFileFromTempDir(mContext, "concatenated_with_audio.mp4");
        // One codec per line: the video stream's, then the audio stream's.
        assertEquals("h264\naac", probe(joined, "-show_entries", "stream=codec_name"));
        // The 6 + 4 recorded frames make 10 frames in the joined clip.
        assertEquals("10", probe(joined, "-select_streams", "v", "-count_frames", "-show_entries", "stream=nb_read_frames"));

        final TextView maskProgress = (TextView) mActivity.findViewById(R.id.tvMaskProgress);
        await("masks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return maskProgress.getText().toString().equals("100%");
            }
        });
        // each mask waits in the renderer for the next drawn frame to upload it
        assertEquals(10, ((Collection<?>) ReflectionHelpers.getField(renderer(), "mRunOnDraw")).size());
        // Next is enabled once every mask is in.
        assertTrue(mActivity.findViewById(R.id.btnToolbarNext).isEnabled());

        // the splash goes and playback starts, the first mask being in
        idle(6000);
        View playPause = mActivity.findViewById(R.id.ibPlayPause);
        assertTrue(playing());
        // The tap pauses playback, and the play/pause icon shows as selected while paused.
        tapMiddle();
        assertFalse(playing());
        assertTrue(playPause.isSelected());
        tapMiddle();
        assertTrue(playing());

        Intent share = export();
        // The share screen gets the joined clip, the filtered recording, no music to mix and the
        // clip's 1000 ms.
        assertEquals(joined, share.getStringExtra(ShareActivity.ARG_ORIGINAL_VIDEO));
        assertEquals(Utils.getFileFromTempDir(mContext, "solo_filtered_video.mp4"), share.getStringExtra(ShareActivity.ARG_VIDEO_FILE_TO_SHARE));
        assertFalse(share.getBooleanExtra(ShareActivity.ARG_MIX_AUDIO, true));
        assertNull(share.getStringExtra(ShareActivity.ARG_AUDIO_FILE_TO_SHARE));
        assertEquals(1000L, share.getLongExtra(ShareActivity.ARG_VIDEO_DURATION, 0));
    }

    /** A preset, then a filter and a strength on the background layer; the three kinds of background. */
    @Test
    public void filtersAndBackgroundsReachTheView() throws Throwable {
        startWithPreviews();
        // A preset row sets both layers at once.
        click(R.id.rvFiltersPreviewRecyclerView, 1);
        assertFilters(3, FilterType.GRAY_SCALE, FilterType.HUE);
        // The background layer's settings open the filter list for that layer.
        tap(R.id.flFilterBackgroundContainer);
        tap(R.id.ibFilterSettings);
        // Row 4 changes only the background, leaving the portrait's gray scale from the preset.
        click(R.id.rvFiltersPreviewRecyclerView, 4);
        assertFilters(1, FilterType.GRAY_SCALE, FilterType.SEPIA);
        SeekBar power = (SeekBar) mActivity.findViewById(R.id.sbFilterPower);
        // Calls the listener as a drag to 40 would, with fromUser true.
        shadowOf(power).getOnSeekBarChangeListener().onProgressChanged(power, 40, true);
        FilterAdjusterChangeEvent adjustment = mAdjustments.get(mAdjustments.size() - 1);
        assertEquals(1, adjustment.getFilterCategory());
        assertEquals(40, adjustment.getFilterAdjusterValue());

        // a bundled background applies at once, a listed one after its download
        click(R.id.rvCustomBGList, 0);
        // A bundled clip is a raw resource, shown without a download.
        assertBackground(Utils.rawResToUri(mContext, R.raw.bg_movie_aqua));
        click(R.id.rvCustomBGList, 6);
        CustomBGVideoItem rain = new CustomBGVideoItem("RAIN", "bg_icon_rain", "bg_movie_rain");
        // The listed clip plays from its downloaded file, and assertBackground waits for it.
        assertBackground(Uri.parse(Utils.getBackgroundResourcesFileFromUrl(mContext, rain.getUrlToMovie())));

        // an own one comes from the import screen
        tap(R.id.llUploadContainer);
        ShadowActivity.IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(MediaPickActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(MediaPickType.UPLOAD, pick.intent.getSerializableExtra(MediaPickActivity.ARG_MEDIA_PICK_TYPE));
        assertEquals(0, pick.intent.getIntExtra(MediaPickActivity.ARG_MEDIA_TYPE, -1));
        // Equal minimum and maximum of 1000 ms: an own background must last exactly as long as the
        // clip.
        assertEquals(1000, pick.intent.getIntExtra(MediaPickActivity.ARG_MAX_VIDEO_DURATION_MS, 0));
        assertEquals(1000, pick.intent.getIntExtra(MediaPickActivity.ARG_MINIMUM_VIDEO_DURATION_MS, 0));
        String own = new File(mContext.getCacheDir(), "own.mp4").getPath();
        // A 1 s, 10 fps test pattern to import.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=480x480:rate=10:duration=1", "-c:v", "libx264", "-pix_fmt", "yuv420p", own);
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaPickActivity.ARG_RESULT_FILE_NAME, own));
        assertBackground(Uri.fromFile(new File(own)));
        // An own background leaves no row of the list selected.
        assertEquals(-1, ((SelectableAdapter) list(R.id.rvCustomBGList).getAdapter()).getSelectedItemPos());

        // a filter tried after an applied one and cancelled gives back the applied one at its power
        tap(R.id.flFilterApply);
        tap(R.id.ibFilterSettings);
        click(R.id.rvFiltersPreviewRecyclerView, 1);
        // Cancel restores the applied filter's category and power.
        tap(R.id.flFilterCancel);
        adjustment = mAdjustments.get(mAdjustments.size() - 1);
        assertEquals(1, adjustment.getFilterCategory());
        assertEquals(40, adjustment.getFilterAdjusterValue());
        // Turning the integrated filter off and on again keeps power 40, both on the renderer and
        // on its seek bar.
        tap(R.id.sFilterOnIntegrated);
        tap(R.id.sFilterOnIntegrated);
        assertEquals(40, mAdjustments.get(mAdjustments.size() - 1).getFilterAdjusterValue());
        assertEquals(40, ((SeekBar) mActivity.findViewById(R.id.sbFilterPowerIntegrated)).getProgress());

        // a row bound to another filter before its preview comes keeps that filter's preview
        RecyclerView previews = list(R.id.rvFiltersPreviewRecyclerView);
        RecyclerView.Adapter adapter = previews.getAdapter();
        // The adapter's items, read through reflection so a preview can be asked for directly.
        final List<FilterPreviewItem> items = ReflectionHelpers.getField(adapter, "mData");
        // A row made outside the list, so the test controls exactly what it is bound to.
        RecyclerView.ViewHolder row = adapter.createViewHolder(previews, 0);
        // Asks for item 2's preview, then binds the row to 2 and at once to 3, before that preview
        // comes.
        items.get(2).applyChanges();
        adapter.bindViewHolder(row, 2);
        adapter.bindViewHolder(row, 3);
        await("the late preview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items.get(2).hasFilteredBitmap();
            }
        });
        ImageView image = (ImageView) row.itemView.findViewById(R.id.ivPreviewImage);
        // When item 2's preview arrives, the row still shows item 3's preview.
        assertSame(items.get(3).getFilteredBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /** A photo's editor left before its tips are due shows none. */
    @Test
    public void aPhotoEditorLeftBeforeItsTipsShowsNone() throws Throwable {
        PreferenceManager.setRecordType(mContext, 1);
        open(false, null);
        // Leaves at once; the 200 ms idle lets anything still pending run, and the test passes if
        // nothing fails.
        mController.pause().stop().destroy();
        mController = null;
        idle(200);
    }

    /**
     * A filter picked on one layer keeps the strength set on the other; previews asked for as soon
     * as their generator is made arrive; equal backgrounds hash alike.
     */
    @Test
    public void aFilterOnOneLayerKeepsTheOtherLayersStrengthAndFirstPreviewsArrive() throws Throwable {
        startWithPreviews();
        tap(R.id.flFilterPortraitContainer);
        tap(R.id.ibFilterSettings);
        // Row 1 on the portrait layer, then power 75.
        click(R.id.rvFiltersPreviewRecyclerView, 1);
        SeekBar power = (SeekBar) mActivity.findViewById(R.id.sbFilterPower);
        shadowOf(power).getOnSeekBarChangeListener().onProgressChanged(power, 75, true);
        tap(R.id.flFilterBackgroundContainer);
        // Row 6 on the background layer, while the portrait keeps its HUE.
        click(R.id.rvFiltersPreviewRecyclerView, 6);
        assertFilters(1, FilterType.HUE, FilterType.INVERT_COLOR);
        final VideoViewRenderer renderer = renderer();
        onGlThread(new Runnable() {
            @Override
            public void run() {
                // One frame is drawn on the GL thread before the shader's portrait effect is read.
                renderer.onDrawFrame(null);
            }
        });
        Object person = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "mVideoShader"), "mPortraitEffect");
        // Power 75 on HUE gives 270, three quarters of 360.
        assertEquals(270f, (float) ReflectionHelpers.getField(person, "mHue"), 0.01f);

        // the previews' own thread is slow to start, as on a busy phone
        final List<Bitmap> previews = new ArrayList<>();
        // Swallows every log line, and holds the line a GL thread writes as it starts for 500 ms
        // first.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                try {
                    Thread.sleep(line.contains("GLThread run: start") ? 500 : 0);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        };
        // A new generator is asked for two previews at once, before its thread has started.
        FilterPreviewGenerator generator = new FilterPreviewGenerator();
        for (FilterType type : new FilterType[]{FilterType.SEPIA, FilterType.HUE}) {
            generator.applyFilter(new ComplexFilterModel(type), new FilterPreviewGenerator.OnFilterAppliedListener() {
                @Override
                public void onFilterApplied(Bitmap previewBitmap) {
                    previews.add(previewBitmap);
                }
            });
        }
        await("the previews", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return previews.size() == 2;
            }
        });
        // Back to no log output.
        ShadowLog.stream = null;
        // Ends the generator's thread.
        generator.sendShutdown();

        Set<CustomBGVideoItem> backgrounds = new HashSet<>();
        backgrounds.add(new CustomBGVideoItem("RAIN", "bg_icon_rain", "bg_movie_rain"));
        // A new item with the same three values is found, so equal items hash alike.
        assertTrue(backgrounds.contains(new CustomBGVideoItem("RAIN", "bg_icon_rain", "bg_movie_rain")));
    }

    /** A track is added, mixed, removed and changed; the export takes the chosen part of the last one. */
    @Test
    public void musicIsAddedMixedRemovedChangedAndExported() throws Throwable {
        // Not uploaded, with no camera sound.
        start(false, null);
        pickTrack(R.id.ibAddSound, tone("one.m4a", 3), "One");
        TextView next = (TextView) mActivity.findViewById(R.id.btnToolbarNext);
        // While the sound panel is open, Next reads Done.
        assertEquals(mContext.getString(R.string.btn_done_title), next.getText().toString());
        // Mix is switched on here, and the export below reports mixing for the later track.
        tap(R.id.tvAudioMix);
        tap(R.id.tvRemoveSound);
        assertEquals("", ((TextView) mActivity.findViewById(R.id.tvTrackName)).getText().toString());
        assertFalse(mActivity.findViewById(R.id.ibAddSound).isSelected());
        pickTrack(R.id.tvChangeSound, tone("two.m4a", 3), "Two");
        assertTrue(mActivity.findViewById(R.id.ibAddSound).isSelected());
        // Done closes the panel, and the label returns to Next.
        tap(R.id.btnToolbarNext);
        assertEquals(mContext.getString(R.string.btn_next_title), next.getText().toString());

        Intent share = export();
        assertTrue(share.getBooleanExtra(ShareActivity.ARG_MIX_AUDIO, false));
        final String trimmed = Utils.getFileFromTempDir(mContext, "trimmedAudio.m4a");
        assertEquals(trimmed, share.getStringExtra(ShareActivity.ARG_AUDIO_FILE_TO_SHARE));
        // The trimmed file may still be being written when the share screen starts.
        await("the trimmed track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(trimmed).exists();
            }
        });
        // Trimmed to the clip's 1 s, within 0.1 s.
        assertEquals(1.0, Double.parseDouble(probe(trimmed, "-show_entries", "format=duration")), 0.1);

        // a track removed after an export, then a good track changed for one the panel refuses: no music
        pickTrack(R.id.ibAddSound, tone("three.m4a", 3), "Three");
        tap(R.id.tvRemoveSound);
        tap(R.id.btnToolbarNext);
        assertNull(export().getStringExtra(ShareActivity.ARG_AUDIO_FILE_TO_SHARE));
        pickTrack(R.id.ibAddSound, tone("four.m4a", 3), "Four");
        // short.m4a lasts 0.5 s on the player, less than the clip, so the panel refuses it and no
        // name is shown.
        pickTrack(R.id.tvChangeSound, tone("short.m4a", 3), "");
        assertFalse(mActivity.findViewById(R.id.ibAddSound).isSelected());
        assertNull(export().getStringExtra(ShareActivity.ARG_AUDIO_FILE_TO_SHARE));

        // a track whose sound can't be decoded is refused on the main thread, with a message
        String tape = new File(mContext.getCacheDir(), "broken_tape.m4a").getPath();
        // A video-only file named .m4a, so there is no sound to decode.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x64:rate=5:duration=12", "-c:v", "libx264", "-f", "mp4", tape);
        pickTrack(R.id.ibAddSound, tape, "Tape");
        assertEquals("Error reading file", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) mActivity.findViewById(R.id.tvTrackName)).getText().toString());
        assertFalse(mActivity.findViewById(R.id.ibAddSound).isSelected());
        assertNull(export().getStringExtra(ShareActivity.ARG_AUDIO_FILE_TO_SHARE));
    }

    /**
     * The music picker, opened as the editor opens, covers it while every mask comes and gives back
     * a track the sound panel refuses: the masks all reach the editor, and the export has no music.
     */
    @Test
    public void masksComeWhileAPickerCoversTheEditorAndARefusedFirstTrackExportsNoMusic() throws Throwable {
        // the downloads wait in the job queue until the picker covers the editor
        JobManager jobs = SoloApp.getInstance().getJobManager();
        // Stopped so that no mask downloads before the picker covers the editor.
        jobs.stop();
        open(true, null);
        tap(R.id.ibAddSound);
        ShadowActivity.IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        // The editor goes to the stopped state, as it would under the picker's screen.
        mController.pause().stop();
        // Now the downloads run while the editor is stopped.
        jobs.start();
        showVideo();
        await("the masks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The masks for all 10 frames arrive.
                return mMasksFromServer.get() == 10;
            }
        });
        // The result is delivered between start and resume, which is where Android delivers
        // onActivityResult.
        mController.start();
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("PARAM_TRACK", tone("short.m4a", 3)).putExtra("PARAM_TRACK_TEXT", "Short"));
        mController.resume();
        idle(100);
        // Masks that arrived while the editor was stopped still count toward the progress.
        assertEquals("100%", ((TextView) mActivity.findViewById(R.id.tvMaskProgress)).getText().toString());
        assertTrue(mActivity.findViewById(R.id.btnToolbarNext).isEnabled());
        assertEquals("", ((TextView) mActivity.findViewById(R.id.tvTrackName)).getText().toString());
        assertNull(export().getStringExtra(ShareActivity.ARG_AUDIO_FILE_TO_SHARE));
    }

    /** The video editor, once its filter previews are listed. */
    private void startWithPreviews() throws Throwable {
        start(false, null);
        await("the filter previews", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(R.id.rvFiltersPreviewRecyclerView).getAdapter() != null;
            }
        });
    }

    /** Opens the editor with the camera's sound; once the joined clip is in the view, its surface is there. */
    private void start(boolean uploaded, String cameraAudio) throws Throwable {
        open(uploaded, cameraAudio);
        showVideo();
    }

    /** Lays the parts where the camera screen leaves them (uploaded or not) and opens the editor. */
    private void open(boolean uploaded, String cameraAudio) throws Throwable {
        // Each part's first frame, 0 and then 6; these also name the files solo_in_0.mp4 and
        // solo_in_6.mp4.
        int startFrame = 0;
        for (int frames : new int[]{6, 4}) {
            String recorded = new File(mContext.getCacheDir(), "solo_in_" + startFrame + ".mp4").getPath();
            // A 240×240, 10 fps test pattern of exactly that many frames.
            ffmpeg("-f", "lavfi", "-i", "testsrc=size=240x240:rate=10", "-frames:v", String.valueOf(frames),
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", recorded);
            String transcoded = recorded.replace(".mp4", ".ts");
            // The same stream repacked as MPEG-TS; h264_mp4toannexb converts the H.264 into the
            // stream format TS needs.
            ffmpeg("-i", recorded, "-c", "copy", "-bsf:v", "h264_mp4toannexb", "-f", "mpegts", transcoded);
            RecordedFileModel part = new RecordedFileModel(UUID.randomUUID(), recorded);
            // The recorded file is also the one given to the server.
            part.setServerReadyFileName(recorded);
            part.setTranscodedFileName(transcoded);
            part.setFramesCount(frames);
            part.setStartNumFromFrame(startFrame);
            if (uploaded) {
                // Runs on this thread, so the part is uploaded before the editor opens.
                new UploadVideoJob(mContext, part).onRun();
            }
            // Stored in order, as the camera screen leaves them.
            RecordedFilesStorageHelper.getInstance().addRecordedFileModel(part);
            startFrame += frames;
        }
        // The extra is null when the test has no camera sound.
        mController = Robolectric.buildActivity(FiltersActivity.class,
                new Intent(mContext, FiltersActivity.class).putExtra("ARG_RECORDED_AUDIO", cameraAudio)).setup();
        mActivity = mController.get();
    }

    private void showVideo() throws Exception {
        await("the joined clip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view appears as the container's first child once the joined clip is ready.
                View child = ((FrameLayout) mActivity.findViewById(R.id.flVideoContainer)).getChildAt(0);
                mVideoView = child instanceof VideoSurfaceView ? (VideoSurfaceView) child : null;
                return mVideoView != null;
            }
        });
        final VideoViewRenderer renderer = renderer();
        onGlThread(new Runnable() {
            @Override
            public void run() {
                // What Android calls on the GL thread once the surface exists, here with no real
                // GL objects, followed by a 480×480 size.
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, 480, 480);
            }
        });
    }

    /** Next records the filtered clip from its first frame; the recording ends with the clip. */
    private Intent export() throws Exception {
        // Drops activities started earlier, so the wait sees only the share screen.
        shadowOf(mActivity).clearNextStartedActivities();
        tap(R.id.btnToolbarNext);
        await("the share screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return share;
    }

    /** Taps the button, checks that it asks for a track, and gives one back as the track list does. */
    private void pickTrack(int button, String track, String name) throws Exception {
        tap(button);
        ShadowActivity.IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(AudioPickActivity.class.getName(), pick.intent.getComponent().getClassName());
        // 112 is the request code the editor uses for a track.
        assertEquals(112, pick.requestCode);
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("PARAM_TRACK", track).putExtra("PARAM_TRACK_TEXT", name));
        assertEquals(name, ((TextView) mActivity.findViewById(R.id.tvTrackName)).getText().toString());
        // Waits for the dialog shown while the track loads to close; a dialog must have been
        // shown.
        await("the track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Gives time for what the track's loading posts.
        idle(600);
    }

    /** A tap in the middle of the picture, where the play/pause icon sits. */
    private void tapMiddle() {
        View container = mActivity.findViewById(R.id.flVideoContainer);
        float x = container.getWidth() / 2f;
        float y = container.getHeight() / 2f;
        // Down and up at the same point, 50 ms apart.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    private VideoViewRenderer renderer() {
        // The view's renderer, read through reflection.
        return ReflectionHelpers.getField(mVideoView, "mRenderer");
    }

    /** Runs the task on the view's GL thread after what is queued there, and waits for it. */
    private void onGlThread(final Runnable task) throws InterruptedException {
        // queueEvent runs tasks in order, so everything queued before this has run once the latch
        // opens; the wait lasts at most 10 s.
        final CountDownLatch done = new CountDownLatch(1);
        mVideoView.queueEvent(new Runnable() {
            @Override
            public void run() {
                task.run();
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private boolean playing() throws InterruptedException {
        // An empty task flushes the GL queue, so any play state changed there is in place before
        // it is read.
        onGlThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        return mVideoView.isPlaying();
    }

    private void assertFilters(int category, FilterType portrait, FilterType background) throws InterruptedException {
        // Flushes the GL queue so that filter changes queued there have reached the renderer.
        playing();
        VideoViewRenderer renderer = renderer();
        assertEquals(category, (int) ReflectionHelpers.getField(renderer, "mSelectedFilterCategory"));
        assertEquals(portrait, ReflectionHelpers.getField(renderer, "mPortraitFilterType"));
        assertEquals(background, ReflectionHelpers.getField(renderer, "mBackgroundFilterType"));
    }

    /** The renderer shows its background player's clip, which plays once prepared. */
    private void assertBackground(final Uri movie) throws Exception {
        await("the background " + movie, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Flushes the GL queue on each turn.
                playing();
                MediaPlayer player = ReflectionHelpers.getField(renderer(), "mBGVideoMediaPlayer");
                return player != null && DataSource.toDataSource(mContext, movie).equals(shadowOf(player).getDataSource());
            }
        });
        assertTrue((Boolean) ReflectionHelpers.getField(renderer(), "mShowCustomBG"));
        assertTrue((Boolean) ReflectionHelpers.getField(renderer(), "mBGVideoMediaPlayerPrepared"));
    }

    private RecyclerView list(int id) {
        RecyclerView list = (RecyclerView) mActivity.findViewById(id);
        // A 20000 px width lays out every row, so each one has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 20000, 300);
        return list;
    }

    private void click(int listId, int position) {
        list(listId).findViewHolderForAdapterPosition(position).itemView.performClick();
        // 150 ms passes ButterKnife's debouncing and runs what the click posted.
        idle(150);
    }

    /** Clicks pass ButterKnife's debouncing only once the main looper has run after the last one. */
    private void tap(int id) {
        mActivity.findViewById(id).performClick();
        idle(100);
    }

    private String tone(String name, int seconds) throws Exception {
        String file = new File(mContext.getCacheDir(), name).getPath();
        // A 440 Hz AAC tone of the given length, written to the cache directory.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac", file);
        return file;
    }
}
