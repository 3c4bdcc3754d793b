/*
 * Reports one video-recording error to both Google Analytics and Crashlytics Answers through a
 * single call, passing the same arguments to each.
 */
package tv.soldevik.solo.helpers.analytics;

import android.content.Context;

import tv.soldevik.solo.enums.VideoType;

public class AnalyticsHelper {

    public static void logRecordVideoError(Context context, VideoType videoType, long elapsed) {
        GoogleAnalyticsHelper.logRecordVideoError(context, videoType, elapsed);
        CrashlyticsHelper.logRecordVideoError(context, videoType, elapsed);
    }

}
