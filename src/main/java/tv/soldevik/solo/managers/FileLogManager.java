/*
 * Keeps one static log path that all callers share. generateFileName sets the path and
 * writeMessage appends to it; both are synchronized on the class, so a path switch never
 * interleaves with a write. Every message reaches the debug log, but it reaches a file only after
 * generateFileName has run at least once. Each write opens, appends to and closes the file, so no
 * handle stays open between calls.
 */
package tv.soldevik.solo.managers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.utils.Utils;

/**
 * Writes the steps of each recorded file (upload, download of its masks) into a log file. A new
 * file is started with each recording session; until then messages go to the debug log only.
 */
public class FileLogManager {

    private static final String TAG = FileLogManager.class.getSimpleName();
    private static final String LOG_DIR = "logs";

    /**
     * Absolute path of the current log file. It is null until generateFileName runs, and while it
     * is null writeMessage logs to the debug log only.
     */
    private static String mFileName;

    /**
     * Starts a new log file, e.g. ".../files/logs/solo_log_20170301_154501_123.txt".
     */
    public static synchronized void generateFileName(Context context) {
        File dir = context.getExternalFilesDir(LOG_DIR);
        if (dir == null) {
            // getExternalFilesDir returns null when external storage is unavailable, so the logs
            // directory then goes under internal files storage.
            dir = new File(context.getFilesDir(), LOG_DIR);
        }
        dir.mkdirs();
        mFileName = new File(dir, Utils.generateFileNameDate("solo_log_", "txt")).getAbsolutePath();
        Log.d(TAG, "generateFileName: " + mFileName);
    }

    /**
     * Appends one line: time, file UUID and message.
     */
    public static synchronized void writeMessage(UUID fileUUID, LogModel logModel) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(logModel.getTime())
                + " " + fileUUID + " " + logModel.getMessage();
        Log.d(TAG, line);
        if (mFileName == null) {
            return;
        }
        FileWriter writer = null;
        try {
            // Append mode: each call adds one line after the existing ones instead of replacing
            // the file.
            writer = new FileWriter(mFileName, true);
            writer.write(line + "\n");
        } catch (IOException e) {
            // A failed write is only noted in the debug log; the caller never sees the error.
            Log.d(TAG, "writeMessage failed: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
