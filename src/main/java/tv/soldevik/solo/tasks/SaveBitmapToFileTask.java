/*
 * Writes one bitmap to a file on a background thread. doInBackground picks PNG or JPEG from the
 * file name, compresses into a FileOutputStream and records any failure in mError. It returns the
 * name only when mError stayed null. onPostExecute then calls onSuccess with the name or onFail
 * with the message.
 */
package tv.soldevik.solo.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import tv.soldevik.solo.interfaces.FileSavedListener;

/**
 * Saves the bitmap given to execute into the file (PNG for a ".png" name, JPEG otherwise) off
 * the main thread and reports the path or the error to the listener. When asked, the bitmap is
 * recycled once it is written.
 */
public class SaveBitmapToFileTask extends AsyncTask<Bitmap, Void, String> {

    private static final String TAG = SaveBitmapToFileTask.class.getSimpleName();
    private static final int JPEG_QUALITY = 95;

    private final boolean mRecycleBitmap;
    private final String mFileName;
    private final FileSavedListener mListener;
    /**
     * Written in the background and read in onPostExecute. null means no failure so far.
     */
    private String mError;

    public SaveBitmapToFileTask(boolean recycleBitmap, String fileName, FileSavedListener listener) {
        mRecycleBitmap = recycleBitmap;
        mFileName = fileName;
        mListener = listener;
    }

    /**
     * Returns the path on success, null on failure with mError set.
     */
    @Override
    protected String doInBackground(Bitmap... params) {
        // Calling execute with no argument is treated like a null bitmap.
        Bitmap bitmap = params.length > 0 ? params[0] : null;
        if (bitmap == null || bitmap.isRecycled()) {
            mError = "No bitmap to save to " + mFileName;
            return null;
        }
        // Locale.US keeps the check independent of the device language, so PHOTO.PNG is saved as
        // PNG.
        boolean png = mFileName.toLowerCase(Locale.US).endsWith(".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mFileName);
            // The quality counts for JPEG only; PNG is lossless and ignores it.
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                mError = "Can't compress bitmap to " + mFileName;
            }
            // Closing here lets a close failure be reported as an error. Setting out to null stops
            // the finally block closing the stream twice.
            out.close();
            out = null;
        } catch (IOException e) {
            mError = "Can't save bitmap to " + mFileName + ": " + e.getMessage();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Once a bitmap gets this far it is recycled after success or failure alike. When
            // recycling was asked for, the caller must not use the bitmap afterwards.
            if (mRecycleBitmap) {
                bitmap.recycle();
            }
        }
        return mError == null ? mFileName : null;
    }

    @Override
    protected void onPostExecute(String fileName) {
        Log.d(TAG, "onPostExecute " + fileName + " error: " + mError);
        if (fileName != null) {
            mListener.onSuccess(fileName);
        } else {
            mListener.onFail(mError);
        }
    }
}
