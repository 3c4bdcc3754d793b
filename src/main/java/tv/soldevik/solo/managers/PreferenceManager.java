/*
 * Keeps the app's local state in one private SharedPreferences file: the recorded-file list, a
 * first-frame path, a reload flag, a record type, per-activity tip flags, an intro flag and a
 * stored JSON version string. Every accessor goes through getPref and stores its result in the
 * static mSharedPreferences, so the first Context used opens the file and later calls reuse that
 * instance. Setters write with apply. Getters return a fixed default for any key never written.
 * The recorded-file list is kept as one Gson JSON string and rebuilt as an ArrayList on read.
 */
package tv.soldevik.solo.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.model.RecordedFileModel;

public class PreferenceManager {

    /**
     * RemoteConfigManager uses the same file name, so both classes read and write one store and
     * their keys must stay distinct.
     */
    public static String PREFS_NAME = "com.boost.solo.PREFERENCES";
    private static final String KEY_RECORDED_FILES_PARTS = "KEY_RECORDED_FILES_PARTS";
    private static final String KEY_FIRST_FRAME = "KEY_FIRST_FRAME";
    private static final String KEY_APP_RELOADED = "KEY_APP_RELOADED";
    private static final String KEY_RECORD_TYPE = "KEY_RECORD_TYPE";

    private static final String KEY_SHOW_TIPS = "KEY_SHOW_TIPS";
    private static final String KEY_SHOW_INTRO = "KEY_SHOW_INTRO";
    private static final String KEY_JSON_VERSION = "KEY_JSON_VERSION";





    private static final String TAG = "PreferenceManager";
    /**
     * Filled by the first accessor call and then reused by every later call.
     */
    private static SharedPreferences mSharedPreferences;

    /**
     * Returns the cached instance once any accessor has stored one, and otherwise opens the file
     * from the given context. The callers assign the field, not this method, so the context
     * argument is ignored after the first accessor call.
     */
    private static SharedPreferences getPref(Context context) {
        if (mSharedPreferences != null)
            return mSharedPreferences;
        else
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }



    /**
     * Serializes the whole list to a single JSON string and replaces any earlier list rather than
     * appending to it. apply updates the in-memory values at once and writes to disk in the
     * background.
     */
    public static void setRecordedFiles(Context context, List<RecordedFileModel> recordedFiles) {
        Gson gson = new Gson();
        String recordedFilesJson = gson.toJson(recordedFiles);
        Log.d(TAG, "setRecofredFiles json : " + recordedFilesJson);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_RECORDED_FILES_PARTS, recordedFilesJson);
        prefsEditor.apply();
    }

    /**
     * The TypeToken carries the generic element type, so Gson builds RecordedFileModel objects
     * instead of generic maps. When nothing was stored, the empty-string default makes Gson return
     * null, so callers get null rather than an empty list.
     */
    public static ArrayList<RecordedFileModel> getRecordedFiles(Context context) {
        mSharedPreferences = getPref(context);
        String recordedFilesJson = mSharedPreferences.getString(KEY_RECORDED_FILES_PARTS, "");
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<RecordedFileModel>>(){}.getType();
        ArrayList<RecordedFileModel> recordedFiles =  gson.fromJson(recordedFilesJson, listType );
        Log.d(TAG, "getRecordedFiles: " + recordedFiles);
        return recordedFiles;
    }


    public static void setFirstFrame(Context context, String path) {
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_FIRST_FRAME, path);
        prefsEditor.apply();
    }

    public static String getFirstFrame(Context context) {
        mSharedPreferences = getPref(context);
        String firstFrame = mSharedPreferences.getString(KEY_FIRST_FRAME, "");
        return firstFrame;
    }


    public static void setAppReloaded(Context context, boolean reloaded) {
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putBoolean(KEY_APP_RELOADED, reloaded);
        prefsEditor.apply();
    }

    /**
     * Returns false until a value has been stored.
     */
    public static boolean isAppReloaded(Context context) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getBoolean(KEY_APP_RELOADED, false);
    }

    public static void setRecordType(Context context, int recordType) {
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putInt(KEY_RECORD_TYPE, recordType);
        prefsEditor.apply();
    }

    /**
     * Returns 0 when no record type has been stored.
     */
    public static int getRecordType(Context context) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getInt(KEY_RECORD_TYPE, 0);
    }

    /**
     * The key is the tips prefix joined directly to the class name, so "MainActivity" gives
     * "KEY_SHOW_TIPSMainActivity" and each activity keeps its own flag.
     */
    public static void setShowTipsForActivity(Context context, String activityClassName, boolean showTips) {
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putBoolean(KEY_SHOW_TIPS + activityClassName, showTips);
        prefsEditor.apply();
    }

    /**
     * Defaults to true, so tips show for any activity whose flag was never written.
     */
    public static boolean getShowTipsForActivity(Context context, String activityClassName) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getBoolean(KEY_SHOW_TIPS + activityClassName, true);
    }

    public static void setShowIntro(Context context, boolean showIntro) {
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putBoolean(KEY_SHOW_INTRO, showIntro);
        prefsEditor.apply();
    }

    /**
     * Defaults to true, so the intro shows until false has been stored.
     */
    public static boolean getShowIntro(Context context) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getBoolean(KEY_SHOW_INTRO, true);
    }

    public static void setJSONVersion(Context context, String versionName) {
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_JSON_VERSION, versionName);
        prefsEditor.apply();
    }

    /**
     * Returns an empty string when no version has been stored.
     */
    public static String getLastJSONVersion(Context context) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getString(KEY_JSON_VERSION, "");
    }


}
