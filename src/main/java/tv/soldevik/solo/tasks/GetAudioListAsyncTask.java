/*
 * Lists audio tracks from MediaStore in the background. doInBackground runs one query with the
 * caller's selection, arguments and sort order. It reads each row into a TrackItem with an
 * album-art URI built from the row's album id, and returns the list or null. onPostExecute then
 * gives the listener either the list or the read_error string.
 */
package tv.soldevik.solo.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.R;
import tv.soldevik.solo.listeners.AudioListListener;
import tv.soldevik.solo.model.TrackItem;

/**
 * Queries MediaStore's audio tracks off the main thread with the given selection, arguments and
 * sort order, and hands the tracks (or an error message) to the listener on the main thread.
 */
public class GetAudioListAsyncTask extends AsyncTask<Void, Void, List<TrackItem>> {

    private static final String TAG = "GetAudioListAsyncTask";
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    /**
     * The column order fixes the cursor indices read below: 0 is the path, 1 the title, 2 the
     * artist, 3 the album and 4 the album id.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID
    };

    private final Context mContext;
    private final AudioListListener mListener;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    public GetAudioListAsyncTask(Context context, AudioListListener listener, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only the application context is kept, so the task does not hold on to an activity while
        // it runs.
        mContext = context.getApplicationContext();
        mListener = listener;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    /**
     * Returns null when the query fails or MediaStore gives no cursor.
     */
    @Override
    protected List<TrackItem> doInBackground(Void... params) {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, mSelection, mSelectionArgs, mSortOrder);
            if (cursor == null) {
                return null;
            }
            List<TrackItem> list = new ArrayList<>();
            // An empty result gives an empty list, which counts as success rather than error.
            while (cursor.moveToNext()) {
                String cover = ContentUris.withAppendedId(ALBUM_ART_URI, cursor.getLong(4)).toString();
                list.add(new TrackItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cover));
            }
            return list;
        } catch (RuntimeException e) {
            Log.d(TAG, "query failed: " + e);
            return null;
        } finally {
            // Runs on success and failure alike. A null cursor means nothing was opened.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onPostExecute(List<TrackItem> list) {
        if (list != null) {
            mListener.onGetListSuccess(list);
        } else {
            mListener.onGetListError(mContext.getString(R.string.read_error));
        }
    }
}
