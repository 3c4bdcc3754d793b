/*
 * MediaStore and media-file helpers. The picker's projection and selection arguments go with
 * getPhotoUri and getVideoUri, which turn a cursor row's id into a content uri, and
 * getRealMediaPathFromURI maps such a uri back to a file path. getDuration reads a video's length,
 * and scanFiles hands a finished file to the media scanner. No state is kept between calls.
 */
package tv.soldevik.solo.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * MediaStore helpers: the gallery queries of the media picker, real paths, durations and the
 * media scanner.
 */
public class MediaUtils {

    private static final String TAG = MediaUtils.class.getSimpleName();

    /**
     * Columns of the picker's photo query; getPhotoUri reads the id.
     */
    public static final String[] PROJECT_PHOTO = {MediaStore.Images.Media._ID};
    /**
     * Columns of the picker's video query; getVideoUri reads the id.
     */
    public static final String[] PROJECT_VIDEO = {MediaStore.Video.Media._ID};

    /**
     * Argument of the photo selection "mime_type=?".
     */
    public static final String[] SELECTION_PHOTO_ARGS = {"image/jpeg"};
    /**
     * Arguments of the video selection "mime_type in ( ? , ? , ? )": types the frame grabber
     * opens by their file extension.
     */
    public static final String[] SELECTION_VIDEO_ARGS = {"video/mp4", "video/3gpp", "video/quicktime"};

    /**
     * Makes the file show up in the gallery and other apps.
     */
    public static void scanFiles(Context context, String fileName) {
        // The scan runs asynchronously, so this method returns at once; the callback only logs,
        // and callers get no signal when the file is indexed.
        MediaScannerConnection.scanFile(context, new String[]{fileName}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "scanned " + path + " uri: " + uri);
                    }
                });
    }

    /**
     * Duration of a video file in ms, 0 when it can't be read.
     */
    public static long getDuration(Context context, String fileName) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fileName);
            // extractMetadata can give null for a file without a duration; Long.parseLong then
            // throws NumberFormatException, a RuntimeException, so that file also gives 0.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            Log.d(TAG, "getDuration " + fileName + " failed: " + e);
            return 0;
        } finally {
            // release runs on every path, including both returns; a failure inside it is swallowed
            // so it cannot replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The file path behind a MediaStore uri (its DATA column); the uri's own path when the
     * provider gives none.
     */
    public static String getRealMediaPathFromURI(ContentResolver contentResolver, Uri uri) {
        String path = null;
        Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; an empty cursor leaves path null, so the method
                // falls back to the uri's own path.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path != null ? path : uri.getPath();
    }

    /**
     * Content uri of the photo at the cursor's row.
     */
    public static Uri getPhotoUri(Cursor cursor) {
        // The cursor must be on a row of a query that includes _ID, such as PROJECT_PHOTO; id 42
        // gives the external images uri with "/42" appended.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Content uri of the video at the cursor's row.
     */
    public static Uri getVideoUri(Cursor cursor) {
        // The id must come from a video query such as PROJECT_VIDEO, since it is appended to the
        // external video collection.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }
}
