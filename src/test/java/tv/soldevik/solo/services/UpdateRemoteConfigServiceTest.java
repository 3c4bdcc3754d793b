/*
 * Fetches the served config JSON straight from the configured https address, seeds every stored
 * value with something that differs from it, runs the service's onHandleIntent on the test thread,
 * and checks that each stored value now equals the served one. The local servers must be running,
 * or openStream throws.
 */
package tv.soldevik.solo.services;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import tv.soldevik.solo.managers.RemoteConfigManager;

import static org.junit.Assert.assertEquals;

/**
 * The remote config refresh against the local servers (stubs/server/run.sh start).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateRemoteConfigServiceTest {

    @Test
    public void refreshStoresTheServedUrlsAndFlags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        URL configUrl = new URL(RemoteConfigManager.getRemoteConfigURL(context));
        // The config names the servers that get the user's clips, so it is fetched over https.
        assertEquals("https", configUrl.getProtocol());
        InputStream in = configUrl.openStream();
        // The \A delimiter reads the whole body as one token; an empty body makes next() throw.
        JSONObject served = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        // Each value starts as "stale", so a field the service does not write leaves a mismatch.
        RemoteConfigManager.setVideoUploadURL(context, "stale");
        RemoteConfigManager.setVideoDownloadURL(context, "stale");
        RemoteConfigManager.setFeedbackUrl(context, "stale");
        RemoteConfigManager.setAppReportUrl(context, "stale");
        RemoteConfigManager.setTermsUrl(context, "stale");
        RemoteConfigManager.setPrivacyUrl(context, "stale");
        RemoteConfigManager.setDisableVideoMessage(context, "stale");
        // The flags start as the opposite of what is served, so only a write can make them match.
        RemoteConfigManager.setDisableVideo(context, !served.getBoolean("disable_video"));
        RemoteConfigManager.setConfigBlockApp(context, !served.getBoolean("block_application"));

        // onHandleIntent is called directly, so the refresh has finished before the asserts run.
        Robolectric.setupService(UpdateRemoteConfigService.class).onHandleIntent(new Intent());

        assertEquals(served.getString("svs_upload"), RemoteConfigManager.getVideoUploadURL(context));
        // The served svs_segmentation key is read back through getVideoDownloadURL.
        assertEquals(served.getString("svs_segmentation"), RemoteConfigManager.getVideoDownloadURL(context));
        assertEquals(served.getString("feedback"), RemoteConfigManager.getFeedbackUrl(context));
        assertEquals(served.getString("app_report"), RemoteConfigManager.getAppReportUrl(context));
        assertEquals(served.getString("terms"), RemoteConfigManager.getTermsUrl(context));
        assertEquals(served.getString("privacy"), RemoteConfigManager.getPrivacyUrl(context));
        assertEquals(served.getString("disable_video_message"), RemoteConfigManager.getDisableVideoMessage(context));
        // CameraFragment's video/photo switch reads this flag.
        assertEquals(served.getBoolean("disable_video"), RemoteConfigManager.getDisableVideo(context));
        assertEquals(served.getBoolean("block_application"), RemoteConfigManager.getConfigBlockAPP(context));
        // The startup message is not seeded, so this check also passes if it already held the
        // served text.
        assertEquals(served.getString("startup_message"), RemoteConfigManager.getStartUpMessage(context));
    }
}
