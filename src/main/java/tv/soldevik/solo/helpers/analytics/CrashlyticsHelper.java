/*
 * Static wrappers that send non-fatal exceptions to Crashlytics and named custom or share events
 * to Answers. Each method builds one event from its arguments, with attribute values turned into
 * strings or numbers. Video errors also carry the screen size and the API level.
 */
package tv.soldevik.solo.helpers.analytics;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;

import java.util.Locale;

import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.utils.Utils;

public class CrashlyticsHelper {

    private static final String TAG = CrashlyticsHelper.class.getSimpleName();

    /**
     * Recorded by Crashlytics as a non-fatal exception; the app keeps running.
     */
    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    /**
     * The share method is the enum's toString text, and the content type is "Photo" or "Video"
     * depending on isPhoto.
     */
    public static void logShareEvent(ShareItemType shareItem, boolean isPhoto) {
        Answers.getInstance().logShare(new ShareEvent()
                .putMethod(shareItem.toString())
                .putContentType(isPhoto ? "Photo" : "Video"));
    }

    /**
     * Duration is milliseconds turned into seconds with two decimals, for example 1500 gives
     * "1.50"; Locale.UK fixes the decimal separator as a point whatever the device locale, and the
     * screen size is sent as "WIDTHxHEIGHT".
     */
    public static void logRecordVideoError(Context context, VideoType videoType, long elapsed) {
        Point screenSize = Utils.getScreenSize(context);

        Answers.getInstance().logCustom(new CustomEvent("Recorded Video Error")
                .putCustomAttribute("Type", videoType.toString())
                .putCustomAttribute("Duration", String.format(Locale.UK, "%.2f", (float) elapsed / 1000))
                .putCustomAttribute("ScreenSize", screenSize.x + "x" + screenSize.y)
                .putCustomAttribute("Api", Build.VERSION.SDK_INT));
    }

    /**
     * FreeSpace is whatever Utils.getMBAvailable returns for the context.
     */
    public static void logLowMemory(Context context, VideoType videoType) {
        Answers.getInstance().logCustom(new CustomEvent("Low Memory Event")
                .putCustomAttribute("Type", videoType.toString())
                .putCustomAttribute("FreeSpace", Utils.getMBAvailable(context)));
    }

    /**
     * isPhoto is sent as the string "true" or "false" and the URI in its full string form.
     */
    public static void logSetBGVideoUriEvent(boolean isPhoto, VideoType videoType, Uri uri) {
        Answers.getInstance().logCustom(new CustomEvent("SetBGVideoUri Event")
                .putCustomAttribute("IsPhoto", String.valueOf(isPhoto))
                .putCustomAttribute("Type", videoType.toString())
                .putCustomAttribute("Uri", uri.toString()));
    }

    public static void logFileMissingEvent(int index, String operation, String screenName) {
        Answers.getInstance().logCustom(new CustomEvent("File Missing Event")
                .putCustomAttribute("File index", index)
                .putCustomAttribute("Operation", operation)
                .putCustomAttribute("Screen", screenName));
    }

    /**
     * All four values are sent as given, so a null argument reaches the event builder unchanged.
     */
    public static void logFFmpegError(String screenName, String operation, String inputFileName, String outputFileName) {
        Answers.getInstance().logCustom(new CustomEvent("FFMPEG Operation Error event")
                .putCustomAttribute("Screen", screenName)
                .putCustomAttribute("Operation", operation)
                .putCustomAttribute("InputFileName", inputFileName)
                .putCustomAttribute("OutputFileName", outputFileName));
    }
}
