/*
 * Runs SendFeedbackJob and DownloadBackgroundJob against the local servers and checks the results
 * on the server side and in the app. The feedback job's onRun is called straight on the test
 * thread, and the server's log file is then read. The download job goes through the app's job
 * manager, and its result comes back as a BackgroundDownloadedEvent that onEvent puts in a queue,
 * where the test waits for it.
 */
package tv.soldevik.solo.jobs;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.events.BackgroundDownloadedEvent;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.model.CustomBGVideoItem;
import tv.soldevik.solo.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.soldevik.solo.TestTools.serverFile;

/**
 * Feedback and background downloads against the local servers (stubs/server/run.sh start).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Filled by onEvent on the thread EventBus delivers on and drained by poll in the test; holds
     * at most four events.
     */
    private final BlockingQueue<BackgroundDownloadedEvent> mEvents = new ArrayBlockingQueue<>(4);

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(BackgroundDownloadedEvent event) {
        mEvents.add(event);
    }

    @Test
    public void feedbackArrivesWithItsFields() throws Throwable {
        // The random UUID makes the text unique, so a line left in the log by an earlier run can't
        // match.
        String feedback = "Masks look fine " + UUID.randomUUID();
        new SendFeedbackJob(RuntimeEnvironment.getApplication(), "tester@example.com", feedback).onRun();

        File received = serverFile("feedback.jsonl");
        String log = new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8);
        // Checks the exact JSON fragment, with email before feedback; on failure the whole log is
        // the message.
        assertTrue(log, log.contains("\"email\":\"tester@example.com\",\"feedback\":\"" + feedback + "\""));
    }

    @Test
    public void bundledBackgroundNeedsNoDownloadAndListedOneDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A TypeToken carries the generic List type that Gson needs to build CustomBGVideoItem
        // elements.
        List<CustomBGVideoItem> items = new Gson().fromJson(Utils.loadJSONFromAsset(context, "video_backgrounds.json"),
                new TypeToken<List<CustomBGVideoItem>>() {
                }.getType());
        CustomBGItem bundled = null;
        CustomBGItem remote = null;
        // Keeps the first item available by default and the first that is not.
        for (CustomBGItem item : items) {
            if (item.isAvailableByDefault()) {
                bundled = bundled == null ? item : bundled;
            } else {
                remote = remote == null ? item : remote;
            }
        }
        // A bundled background needs no download; a listed remote one does until it is fetched.
        assertFalse(bundled.needToDownload(context));
        assertTrue(remote.needToDownload(context));

        // Registered only in this test, so the feedback test gets no events.
        EventBus.getDefault().register(this);
        SoloApp.getInstance().getJobManager().addJob(new DownloadBackgroundJob(context, remote, 5));
        // Waits up to 60 s; poll returns null on timeout, which assertNotNull then reports.
        BackgroundDownloadedEvent event = mEvents.poll(60, TimeUnit.SECONDS);

        assertNotNull(event);
        assertFalse(event.isErrorOccured());
        // The position given to the job comes back unchanged in the event.
        assertEquals(5, event.getPosition());
        assertFalse(remote.needToDownload(context));
    }
}
