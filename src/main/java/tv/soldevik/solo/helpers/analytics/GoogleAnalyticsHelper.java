/*
 * Sends events to the application's default Google Analytics tracker. Recording errors,
 * segmentation timings and application start are each mapped onto the category, action and label
 * fields of one EventBuilder hit. Segmentation events can come from a SegmentationLogModel or from
 * raw values. The numeric record type is turned into a readable title for the category.
 */
package tv.soldevik.solo.helpers.analytics;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.model.SegmentationLogModel;
import tv.soldevik.solo.utils.Utils;

public class GoogleAnalyticsHelper {

    private static final String TAG = GoogleAnalyticsHelper.class.getSimpleName();

    /**
     * setValue gets elapsed rounded down to a multiple of 10 by integer division, for example 1234
     * ms becomes 1230.
     */
    public static void logRecordVideoError(Context context, VideoType videoType, long elapsed) {
        Point screenSize = Utils.getScreenSize(context);

        SoloApp.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Recording error on " + videoType.toString())
                .setAction("Screen size: " + screenSize.x + "x" + screenSize.y)
                .setLabel("Api: " + Build.VERSION.SDK_INT)
                .setValue(elapsed / 10 * 10)
                .build());
    }

    /**
     * Unpacks the model so both overloads produce the same hit.
     */
    public static void logSegmentationEvent(SegmentationLogModel segmentationLogModel) {
        logSegmentationEvent(segmentationLogModel.getRecordType(), segmentationLogModel.getUploadTimeSec(), segmentationLogModel.getDownloadTimeSec());
    }

    /**
     * The category combines the record type title with " segmentation", for example recordType 1
     * gives "PHOTO segmentation"; the times are sent as text in the action and label, not as a
     * numeric value.
     */
    public static void logSegmentationEvent(int recordType, int uploadTimeSec, int downloadTimeSec) {
        Log.d(TAG, "logSegmentationEvent: recordType: " + recordType + " uploadTime: " + uploadTimeSec + " downloadTime: " + downloadTimeSec);
        SoloApp.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getRecordTypeTitle(recordType) + " segmentation")
                .setAction("Upload time : " + uploadTimeSec)
                .setLabel("Download time: " + downloadTimeSec)
                .build());
    }

    public static void logApplicationStartEvent(boolean showIntro) {
        Log.d(TAG, "logApplicationStartEvent: showIntro: " + showIntro);
        SoloApp.getInstance().getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Application Started")
                .setAction(showIntro ? "WITH OnBoardingScreen" : "WITHOUT OnBoardingScreen")
                .build());
    }

    /**
     * Maps 1 to PHOTO and 0 to VIDEO; any other value, such as the 3 used by SegmentationLogHelper
     * for unregistered files, becomes "unknown".
     */
    @NonNull
    private static String getRecordTypeTitle(int recordType) {
        String recordTypeTitle;

        switch (recordType) {
            case 1:
                recordTypeTitle = "PHOTO";
                break;
            case 0:
                recordTypeTitle = "VIDEO";
                break;
            default:
                recordTypeTitle = "unknown";
                break;
        }

        return recordTypeTitle;
    }
}
