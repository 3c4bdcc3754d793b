/*
 * Downloads a JSON remote configuration at intervals and stores its values through
 * RemoteConfigManager. Each run of onHandleIntent happens on the IntentService worker thread. It
 * fetches the config only when the device is online, parses it, and then always schedules itself
 * again three hours later through AlarmManager, so a failed or offline run is retried on the next
 * alarm. Startup and upgrade messages are compared with the stored copies, so a message is flagged
 * for display only when it changes.
 */
package tv.soldevik.solo.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.utils.Utils;

public class UpdateRemoteConfigService extends IntentService {
    private static final String TAG = UpdateRemoteConfigService.class.getSimpleName();
    private static final long ALARM_UPDATE_HOURS = 3L;

    private static final long ALARM_UPDATE_MS = TimeUnit.HOURS.toMillis(ALARM_UPDATE_HOURS);


    public UpdateRemoteConfigService() {
        super(TAG);
    }

    public UpdateRemoteConfigService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent start");

        if (Utils.isOnline(getApplicationContext())) {
            Log.d(TAG, "onHandleIntent: ONLINE");

            try {
                // Replacing ",}" with "}" removes a trailing comma before a closing brace, which
                // JSONObject would otherwise reject; a non-200 response yields an empty body,
                // parsing then fails and nothing is stored.
                String json = getJsonString(RemoteConfigManager.getRemoteConfigURL(getApplicationContext())).replace(",}", "}");
                parseConfigJson(json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "onHandleIntent: OFFLINE");
        }

        Log.d(TAG, "onHandleIntent end");
        // Runs on every path, including offline runs and an IOException, so the schedule never
        // lapses.
        setAlarm();
    }

    private void parseConfigJson(String json){
        Log.d(TAG, "parseConfigJson: " + json);

        // All keys are read before anything is written, so a missing key or a wrong type throws
        // before any setter runs and the stored config stays as it was.
        try {
            JSONObject reader = new JSONObject(json);
            String url_upload = reader.getString("svs_upload");
            String url_download = reader.getString("svs_segmentation");
            boolean block_application = reader.getBoolean("block_application");
            String startup_message = reader.getString("startup_message");
            String feedback = reader.getString("feedback");
            boolean disableVideo = reader.getBoolean("disable_video");
            String video_message = reader.getString("disable_video_message");
            String upgrade_message = reader.getString("upgrade_message");
            String app_report = reader.getString("app_report");
            String terms = reader.getString("terms");
            String privacy = reader.getString("privacy");
            String about_text = reader.getString("about");

            Context context = getApplicationContext();

            RemoteConfigManager.setVideoUploadURL(context, url_upload);
            RemoteConfigManager.setVideoDownloadURL(context, url_download);
            RemoteConfigManager.setConfigBlockApp(context, block_application);
            RemoteConfigManager.setFeedbackUrl(context, feedback);
            RemoteConfigManager.setDisableVideo(context, disableVideo);
            RemoteConfigManager.setDisableVideoMessage(context, video_message);
            RemoteConfigManager.setAppReportUrl(context, app_report);
            RemoteConfigManager.setTermsUrl(context, terms);
            RemoteConfigManager.setPrivacyUrl(context, privacy);

            // The show flag has to be computed against the stored message before the next line
            // overwrites it.
            String oldMessage = RemoteConfigManager.getStartUpMessage(context);
            RemoteConfigManager.setConfigShowStartupMessage(context, showMessage(oldMessage, startup_message));
            RemoteConfigManager.setStartUpMessage(context, startup_message);

            oldMessage = RemoteConfigManager.getUpgradeMessage(context);
            RemoteConfigManager.setConfigShowUpgradeMessage(context, showMessage(oldMessage, upgrade_message));
            RemoteConfigManager.setUpgradeMessage(context, upgrade_message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for a non-empty message that is not "false" and differs, ignoring case, from the
     * old one; e.g. old "Hi" and new "hi" gives false, new "Update now" gives true.
     */
    private boolean showMessage(@Nullable String oldMessage, @Nullable String newMessage) {
        return !TextUtils.isEmpty(newMessage) && !"false".equalsIgnoreCase(newMessage)
                && !newMessage.equalsIgnoreCase(oldMessage);
    }

    private String getJsonString(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both timeouts are 10 s; a timeout surfaces as an IOException caught in onHandleIntent.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("GET");
        StringBuilder resultStringBuilder = new StringBuilder();

        try {
            if (conn.getResponseCode() == 200) { // Response Code OK
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line;

                while ((line = br.readLine()) != null) {
                    // readLine strips line breaks, so the lines are joined with no separator.
                    resultStringBuilder.append(line);
                }
            }
        } finally {
            conn.disconnect();
        }
        return resultStringBuilder.toString();
    }

    private void setAlarm() {
        Intent intentAlarm = new Intent(getBaseContext(), UpdateRemoteConfigService.class);
        PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(), 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same class, request code 0 and FLAG_UPDATE_CURRENT match any existing PendingIntent,
        // so cancelling first leaves at most one alarm pending.
        alarmManager.cancel(pendingIntent);
        Log.d(TAG, "setAlarm: " + ALARM_UPDATE_MS + "ms");
        // RTC fires at wall-clock time 10,800,000 ms from now and does not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + ALARM_UPDATE_MS, pendingIntent);
    }
}
