/*
 * Queue job that downloads a custom background's icon and then its movie into local files named
 * from each URL. After the loop it clears the item's downloading flag and posts a
 * BackgroundDownloadedEvent with the error flag and the list position. The job runs only with a
 * network connection. It skips everything when memory is low. cancelJob sets a volatile flag that
 * is checked before the work starts and before each chunk is written.
 */
package tv.soldevik.solo.jobs;

import android.content.Context;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.BackgroundDownloadedEvent;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.utils.Utils;

public class DownloadBackgroundJob extends Job {

    /**
     * Buffer size for the input stream; the copy loop itself moves 1024 bytes at a time.
     */
    public static final int BUFFER_SIZE = 8192;

    private Context context;
    private CustomBGItem customBGItem;

    private int position;
    /**
     * Set when either download throws, and passed to subscribers in the posted event.
     */
    private boolean isErrorOccured;
    /**
     * Volatile so that a cancelJob call from another thread is seen by the running copy loop.
     */
    private volatile boolean mCancelJob;

    /**
     * Filled in constructor order, so the icon is fetched before the movie.
     */
    private ArrayList<String> mUrls;

    public DownloadBackgroundJob(Context context, CustomBGItem customBGItem, int position) {
        // requireNetwork keeps the queue from running the job while offline.
        super(new Params(Priority.MEDIUM).requireNetwork());
        this.context = context;
        this.customBGItem = customBGItem;
        this.position = position;

        mUrls = new ArrayList<>();

        mUrls.add(customBGItem.getUrlToIcon());
        mUrls.add(customBGItem.getUrlToMovie());
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // On low memory the job returns before sendEvent, so no event is posted and the item's
        // downloading flag is left as it was.
        if (Utils.isLowMemory(getApplicationContext())) {
            CrashlyticsHelper.logException(new RuntimeException("Not enough memory to download background."));
            CrashlyticsHelper.logLowMemory(getApplicationContext(), VideoType.BUILD_IN);
            return;
        }

        // A job cancelled before it ran also returns without posting an event.
        if (!mCancelJob) {
            downloadBackgrounds();
        }
    }

    @Override
    protected void onCancel() {

    }

    public void cancelJob() {
        mCancelJob = true;
    }

    private void downloadBackgrounds() {
        for (String url : mUrls) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                URL urlToDownload = new URL(url);
                connection = (HttpURLConnection) urlToDownload.openConnection();
                connection.connect();

                input = new BufferedInputStream(urlToDownload.openStream(), BUFFER_SIZE);
                // The local target path is derived from the URL by Utils, so each URL maps to its
                // own cached file.
                String outputFilePath = Utils.getBackgroundResourcesFileFromUrl(context, url);
                output = new FileOutputStream(outputFilePath);

                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    // Cancelling mid-copy returns before sendEvent; the finally block still closes
                    // the streams and disconnects.
                    if (mCancelJob) {
                        return;
                    }

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure marks the error and breaks out of the loop, so after a failed icon
                // the movie is not attempted; sendEvent still runs.
                e.printStackTrace();
                isErrorOccured = true;
                // A partly written file would count as cached, so it is removed.
                if (output != null) new File(Utils.getBackgroundResourcesFileFromUrl(context, url)).delete();
                break;
            } finally {
                // On the success path the streams were already closed, and closing a closed stream
                // again has no effect.
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (connection != null) connection.disconnect();
            }
        }

        // Reached after both files succeed or after the first failure, but not after cancellation.
        sendEvent();
    }

    /**
     * The downloading flag is cleared before posting, so subscribers see the item's final state.
     */
    private void sendEvent() {
        customBGItem.setDownloading(false);
        EventBus.getDefault().post(new BackgroundDownloadedEvent(customBGItem, isErrorOccured, position));
    }

}
