/*
 * Stores remote configuration values in the same private preferences file that PreferenceManager
 * uses: service endpoints, switches that block the app or disable video, startup and upgrade
 * messages, and web page addresses. getRemoteConfigURL only builds the address of a per-version
 * config document; this class does not fetch it, and values get in only through the setters. Each
 * getter returns the stored value or a built-in default, so the app has working values before any
 * config is saved. All accessors share the static mSharedPreferences set through getPref, and
 * setters write with apply.
 */
package tv.soldevik.solo.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tv.soldevik.solo.utils.Utils;

public class RemoteConfigManager {

    /**
     * This is the same name as PreferenceManager.PREFS_NAME, so both classes use one file, and no
     * key here may match a key there.
     */
    public static String PREFS_NAME = "com.boost.solo.PREFERENCES";
    private static final String KEY_UPLOAD_URL = "KEY_UPLOAD_URL";
    private static final String KEY_DOWNLOAD_URL = "KEY_DOWNLOAD_URL";
    private static final String KEY_BLOCK_APP = "KEY_BLOCK_APP";
    private static final String KEY_STARTUP_MESSAGE = "KEY_STARTUP_MESSAGE";
    private static final String KEY_FEEDBACK_URL = "KEY_FEEDBACK_URL";
    private static final String KEY_DISABLE_VIDEO = "KEY_DISABLE_VIDEO";
    private static final String KEY_SHOW_STARTUP_MESSAGE = "KEY_SHOW_STARTUP_MESSAGE";
    private static final String KEY_DISABLE_VIDEO_MESSAGE = "KEY_DISABLE_VIDEO_MESSAGE";
    private static final String KEY_SHOW_UPGRADE_MESSAGE = "KEY_SHOW_UPGRADE_MESSAGE";
    private static final String KEY_UPGRADE_MESSAGE = "KEY_UPGRADE_MESSAGE";
    private static final String KEY_ABOUT_URL = "KEY_ABOUT_URL";
    private static final String KEY_TERMS_URL = "KEY_TERMS_URL";
    private static final String KEY_PRIVACY_URL = "KEY_PRIVACY_URL";
    private static final String KEY_APP_REPORT_URL = "KEY_APP_REPORT_URL";

    /**
     * These are the values getters return while a key is absent. The switches default to off and
     * the messages to empty, so nothing is blocked, disabled or announced until a config value is
     * stored.
     */
    private static final boolean DEFAULT_SHOW_STARTUP_MESSAGE = false;
    private static final String DEFAULT_STARTUP_MESSAGE = "";
    private static final boolean DEFAULT_BLOCK_APP = false;
    private static final String DEFAULT_UPLOAD_URL = "http://media.example:8080/svs/0.0.1/video_upload/";
    private static final String DEFAULT_DOWNLOAD_URL = "http://media.example:8080/svs/0.0.1/segmentation/";
    private static final String DEFAULT_FEEDBACK_URL = "http://app-site.example/app/feedback/";
    private static final boolean DEFAULT_DISABLE_VIDEO = false;
    /**
     * Unlike the other message defaults this one has text, so the disable-video message is not
     * blank when only the disable flag has been stored.
     */
    private static final String DEFAULT_DISABLE_VIDEO_MESSAGE = "Sorry, we are under extreme load, video is disabled";
    private static final boolean DEFAULT_SHOW_UPGRADE_MESSAGE = false;
    private static final String DEFAULT_UPGRADE_MESSAGE = "";

    private static final String DEFAULT_ABOUT_URL = "file:///android_asset/aboutus.html";
    private static final String DEFAULT_PRIVACY_URL = "http://app-site.example/privacy/";
    private static final String DEFAULT_TERMS_URL = "http://app-site.example/tos/";
    private static final String DEFAULT_APP_REPORT_URL = "http://app-site.example/app/report/";


    private static final String TAG = "RemoteConfigManager";
    private static final boolean DEBUG = true;


    /**
     * Cached by the first accessor call. Every getter and setter assigns it, so later calls skip
     * the Context lookup.
     */
    private static SharedPreferences mSharedPreferences;

    /**
     * Returns the cached instance if present and otherwise opens the file from the given context.
     * Because callers store the result, the context argument matters only on the first call.
     */
    private static SharedPreferences getPref(Context context) {
        if (mSharedPreferences != null)
            return mSharedPreferences;
        else
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Places the app version text from Utils between the fixed prefix and "app_config.json", so
     * each installed version asks for its own document. A version of "2.1" gives a path ending in
     * "/android/2.1/app_config.json".
     */
    public static String getRemoteConfigURL(Context context) {
        String appVersion = Utils.getAppVersionText(context);
        String url = "https://config.app-site.example/android/" +  appVersion + "/app_config.json";
        Log.d(TAG, "getRemoteConfigURL: " + url);
        return url;
    }

    /**
     * Returns the stored upload endpoint, or DEFAULT_UPLOAD_URL before any value has been saved.
     */
    public static String getVideoUploadURL(Context context) {
        mSharedPreferences = getPref(context);
        String url =  mSharedPreferences.getString(KEY_UPLOAD_URL, DEFAULT_UPLOAD_URL);
        Log.d(TAG, "getUploadURL: " + url);
        return url;
    }

    /**
     * Overwrites the endpoint. Readers see the new value at once because apply updates memory
     * before its background disk write.
     */
    public static void setVideoUploadURL(Context context, String url) {
        Log.d(TAG, "setVideoUploadURL: " + url);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_UPLOAD_URL, url);
        prefsEditor.apply();
    }

    /**
     * Follows the same rule as the upload endpoint, falling back to DEFAULT_DOWNLOAD_URL.
     */
    public static String getVideoDownloadURL(Context context) {
        mSharedPreferences = getPref(context);
        String url = mSharedPreferences.getString(KEY_DOWNLOAD_URL, DEFAULT_DOWNLOAD_URL);
        Log.d(TAG, "getVideoDownloadURL: " + url);
        return url;
    }

    public static void setVideoDownloadURL(Context context, String url) {
        Log.d(TAG, "setVideoDownloadURL: " + url);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_DOWNLOAD_URL, url);
        prefsEditor.apply();
    }

    /**
     * Returns false until a stored config turns the block on.
     */
    public static boolean getConfigBlockAPP(Context context) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getBoolean(KEY_BLOCK_APP, DEFAULT_BLOCK_APP);
    }

    /**
     * Stores the block switch, which getConfigBlockAPP reads back.
     */
    public static void setConfigBlockApp(Context context, boolean isBlockApp) {
        Log.d(TAG, "setConfigBlockApp: " + isBlockApp);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putBoolean(KEY_BLOCK_APP, isBlockApp);
        prefsEditor.apply();
    }

    /**
     * Controls only whether the startup message is shown; its text is kept separately under
     * KEY_STARTUP_MESSAGE.
     */
    public static boolean getConfigShowStartupMessage(Context context) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getBoolean(KEY_SHOW_STARTUP_MESSAGE, DEFAULT_SHOW_STARTUP_MESSAGE);
    }

    public static void setConfigShowStartupMessage(Context context, boolean isShowStartUpMessage) {
        Log.d(TAG, "setConfigShowStartupMessage: " + isShowStartUpMessage);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putBoolean(KEY_SHOW_STARTUP_MESSAGE, isShowStartUpMessage);
        prefsEditor.apply();
    }

    /**
     * Returns an empty string until text has been stored, even if the show flag is true.
     */
    public static String getStartUpMessage(Context context) {
        mSharedPreferences = getPref(context);
        String startupMessage = mSharedPreferences.getString(KEY_STARTUP_MESSAGE, DEFAULT_STARTUP_MESSAGE);
        Log.d(TAG, "getStartUpMessage: " + startupMessage);
        return startupMessage;
    }

    /**
     * Stores the text independently of the show flag, so the two can be updated in either order.
     */
    public static void setStartUpMessage(Context context, String startupMessage) {
        Log.d(TAG, "setStartUpMessage: " + startupMessage);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_STARTUP_MESSAGE, startupMessage);
        prefsEditor.apply();
    }

    /**
     * Falls back to DEFAULT_FEEDBACK_URL when no feedback address has been stored.
     */
    public static String getFeedbackUrl(Context context) {
        mSharedPreferences = getPref(context);
        String feedBackUrl = mSharedPreferences.getString(KEY_FEEDBACK_URL, DEFAULT_FEEDBACK_URL);
        Log.d(TAG, "getFeedBackUrl: " + feedBackUrl);
        return feedBackUrl;
    }

    public static void setFeedbackUrl(Context context, String url) {
        Log.d(TAG, "setFeedbackUrl: " + url);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_FEEDBACK_URL, url);
        prefsEditor.apply();
    }

    /**
     * Returns false by default. The text to show when video is off comes from
     * getDisableVideoMessage.
     */
    public static boolean getDisableVideo(Context context) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getBoolean(KEY_DISABLE_VIDEO, DEFAULT_DISABLE_VIDEO);
    }

    /**
     * Stores the video switch, which getDisableVideo reads back.
     */
    public static void setDisableVideo(Context context, boolean disableVideo) {
        Log.d(TAG, "setDisableVideo: " + disableVideo);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putBoolean(KEY_DISABLE_VIDEO, disableVideo);
        prefsEditor.apply();
    }

    /**
     * Falls back to the built-in notice, so this returns non-empty text even before any message is
     * stored.
     */
    public static String getDisableVideoMessage(Context context) {
        mSharedPreferences = getPref(context);
        String disableVideoMessage = mSharedPreferences.getString(KEY_DISABLE_VIDEO_MESSAGE, DEFAULT_DISABLE_VIDEO_MESSAGE);
        Log.d(TAG, "getDisableVideoMessage: " + disableVideoMessage);
        return disableVideoMessage;
    }

    public static void setDisableVideoMessage(Context context, String disableVideoMessage) {
        Log.d(TAG, "setDisableVideoMessage: " + disableVideoMessage);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_DISABLE_VIDEO_MESSAGE, disableVideoMessage);
        prefsEditor.apply();
    }

    /**
     * Returns false by default; the text comes from getUpgradeMessage.
     */
    public static boolean getConfigShowUpgradeMessage(Context context) {
        mSharedPreferences = getPref(context);
        return mSharedPreferences.getBoolean(KEY_SHOW_UPGRADE_MESSAGE, DEFAULT_SHOW_UPGRADE_MESSAGE);
    }

    public static void setConfigShowUpgradeMessage(Context context, boolean isShowUpgradeMessage) {
        Log.d(TAG, "setConfigShowStartupMessage: " + isShowUpgradeMessage);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putBoolean(KEY_SHOW_UPGRADE_MESSAGE, isShowUpgradeMessage);
        prefsEditor.apply();
    }

    /**
     * Returns an empty string until an upgrade message has been stored.
     */
    public static String getUpgradeMessage(Context context) {
        mSharedPreferences = getPref(context);
        String upgradeMessage = mSharedPreferences.getString(KEY_UPGRADE_MESSAGE, DEFAULT_UPGRADE_MESSAGE);
        Log.d(TAG, "UpgradeMessage: " + upgradeMessage);
        return upgradeMessage;
    }

    public static void setUpgradeMessage(Context context, String upgradeMessage) {
        Log.d(TAG, "setUpgradeMessage: " + upgradeMessage);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_UPGRADE_MESSAGE, upgradeMessage);
        prefsEditor.apply();
    }

    /**
     * Returns the stored report address, or DEFAULT_APP_REPORT_URL.
     */
    public static String getAppReportUrl(Context context) {
        mSharedPreferences = getPref(context);
        String appReportUrl = mSharedPreferences.getString(KEY_APP_REPORT_URL, DEFAULT_APP_REPORT_URL);
        Log.d(TAG, "getAppReportUrl: " + appReportUrl);
        return appReportUrl;
    }

    public static void setAppReportUrl(Context context, String appReportUrl) {
        Log.d(TAG, "setAppReportUrl: " + appReportUrl);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_APP_REPORT_URL, appReportUrl);
        prefsEditor.apply();
    }

    /**
     * Returns the stored terms address, or DEFAULT_TERMS_URL.
     */
    public static String getTermsUrl(Context context) {
        mSharedPreferences = getPref(context);
        String termsURL = mSharedPreferences.getString(KEY_TERMS_URL, DEFAULT_TERMS_URL);
        Log.d(TAG, "getTermsUrl: " + termsURL);
        return termsURL;
    }

    public static void setTermsUrl(Context context, String termsUrl) {
        Log.d(TAG, "setTermsUrl: " + termsUrl);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_TERMS_URL, termsUrl);
        prefsEditor.apply();
    }

    /**
     * Returns the stored privacy address, or DEFAULT_PRIVACY_URL.
     */
    public static String getPrivacyUrl(Context context) {
        mSharedPreferences = getPref(context);
        String privacyURL = mSharedPreferences.getString(KEY_PRIVACY_URL, DEFAULT_PRIVACY_URL);
        Log.d(TAG, "getPrivacyUrl: " + privacyURL);
        return privacyURL;
    }

    public static void setPrivacyUrl(Context context, String privacyUrl) {
        Log.d(TAG, "setPrivacyUrl: " + privacyUrl);
        mSharedPreferences = getPref(context);
        SharedPreferences.Editor prefsEditor = mSharedPreferences.edit();
        prefsEditor.putString(KEY_PRIVACY_URL, privacyUrl);
        prefsEditor.apply();
    }

    public static void setAboutUrl(Context context, String aboutUrl) {

    }

    public static String getAboutUrl(Context context) {
        mSharedPreferences = getPref(context);
        String aboutUrl = mSharedPreferences.getString(KEY_ABOUT_URL, DEFAULT_ABOUT_URL);
        Log.d(TAG, "getAboutURL: " + aboutUrl);
        return aboutUrl;
    }


}
