/*
 * Tests the audio picker against a fake MediaStore. AudioProvider answers from the static sRows
 * table, filtering and sorting as asked, and is registered before each activity starts. start()
 * builds the activity, and list() lets queued results arrive and lays the list out so its rows
 * exist. The tests click rows, tabs and buttons, then read the shown fragment and the activity's
 * result; tearDown destroys the activity.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;

import tv.soldevik.solo.R;
import tv.soldevik.solo.TestTools;
import tv.soldevik.solo.events.EventChangeAudioFragment;
import tv.soldevik.solo.fragments.audio.AudioPreviewFragment;
import tv.soldevik.solo.fragments.audio.AudioTrackFragment;

/**
 * The picker over a MediaStore audio provider registered here: its lists, search, an artist's
 * tracks and the chosen track as the result.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPickActivityTest {

    /**
     * The column order of every row in sRows.
     */
    private static final String[] COLUMNS = {"_data", "title", "artist", "album", "album_id"};
    /**
     * Static because Robolectric creates the provider itself. setUp refills it for each test, and
     * a test may replace it before start.
     */
    private static String[][] sRows;

    /** Answers "column=?" selections and sorts by one column, as the picker asks. */
    public static class AudioProvider extends TestTools.QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            final List<String> columns = Arrays.asList(COLUMNS);
            List<String[]> rows = new ArrayList<>();
            for (String[] row : sRows) {
                // A selection such as "artist=?" with args {"The Vane"} keeps the rows whose
                // artist column equals it; without args every row stays.
                if (args == null || row[columns.indexOf(selection.replace("=?", ""))].equals(args[0])) {
                    rows.add(row);
                }
            }
            // sortOrder must be a bare name from COLUMNS, such as "title"; the sort is plain
            // ascending String order.
            final int sortColumn = columns.indexOf(sortOrder);
            Collections.sort(rows, new Comparator<String[]>() {
                @Override
                public int compare(String[] a, String[] b) {
                    return a[sortColumn].compareTo(b[sortColumn]);
                }
            });
            // The cursor has just the projected columns, and each of them must appear in COLUMNS.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    private ActivityController<AudioPickActivity> mController;
    private AudioPickActivity mActivity;

    @Before
    public void setUp() {
        // Sorted by title, the tracks are Blue Hour, Bright Lights and River; by artist there are
        // two entries, Ola Berg and The Vane.
        sRows = new String[][] {
                {"/music/river.mp3", "River", "Ola Berg", "Northern", "1"},
                {"/music/bright_lights.mp3", "Bright Lights", "The Vane", "Glow", "2"},
                {"/music/blue_hour.mp3", "Blue Hour", "The Vane", "Glow", "2"}};
        // the lists' queries run at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        Robolectric.setupContentProvider(AudioProvider.class, "media");
    }

    private void start() {
        // setup runs create, start, resume and visible; idling then delivers what the activity
        // posted.
        mController = Robolectric.buildActivity(AudioPickActivity.class).setup();
        mActivity = mController.get();
        ShadowLooper.idleMainLooper();
    }

    /** EventBus outlives a test: the activity and its lists must leave it. */
    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.flAudioContainer);
    }

    private RecyclerView list() {
        // Lets pending query results reach the adapter before the list is read.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) shown().getView().findViewById(R.id.rvAudioList);
        // Measuring and laying out creates the rows; findViewHolderForAdapterPosition returns null
        // for rows that are not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String text(RecyclerView list, int position, int id) {
        // Reads the text of a view in the row at that adapter position; the row must already be
        // laid out.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheTracksAndSearchNarrowsThem() {
        start();
        RecyclerView list = list();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Blue Hour", text(list, 0, R.id.tvTrackName));
        assertEquals("The Vane", text(list, 0, R.id.tvArtistName));

        ((EditText) mActivity.findViewById(R.id.etSearchAudio)).setText("RIV");
        list = list();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("River", text(list, 0, R.id.tvTrackName));
    }

    @Test
    public void anArtistOpensItsTracksAndTheChosenOneIsTheResult() {
        start();
        TabLayout tabs = (TabLayout) mActivity.findViewById(R.id.tlAudioTabs);
        // The second tab is the artists list.
        tabs.getTabAt(1).select();
        RecyclerView artists = list();
        assertEquals(2, artists.getAdapter().getItemCount());
        assertEquals("The Vane", text(artists, 1, R.id.tvMainName));

        // The Vane's row opens that artist's tracks on the back stack, and the provider returns
        // its two tracks, Blue Hour then Bright Lights.
        artists.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof AudioTrackFragment);
        assertEquals(1, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        RecyclerView tracks = list();
        assertEquals(2, tracks.getAdapter().getItemCount());

        // Position 1 is Bright Lights, and its choose button ends the picker with that track.
        tracks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivChooseTrack).performClick();
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        Intent result = shadowOf(mActivity).getResultIntent();
        assertEquals("/music/bright_lights.mp3", result.getStringExtra("PARAM_TRACK"));
        // The result text is the title and the artist on two lines.
        assertEquals("Bright Lights\nThe Vane", result.getStringExtra("PARAM_TRACK_TEXT"));
    }

    @Test
    public void anEmptyLibraryShowsTheMessage() {
        // With no rows at all, the list hides and the empty message shows.
        sRows = new String[0][];
        start();
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.tvEmptyMessage).getVisibility());
    }

    /** A preview opened without a track has no player to release when Back closes it. */
    @Test
    public void aPreviewWithoutATrackCloses() {
        start();
        // The preview is shown over the track list, and Back must return to that list.
        EventBus.getDefault().post(new EventChangeAudioFragment(new AudioPreviewFragment(), true));
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof AudioPreviewFragment);
        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof AudioTrackFragment);
    }
}
