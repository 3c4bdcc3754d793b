package tv.soldevik.solo.jobs;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.events.FrameArriveForVideoPartEvent;
import tv.soldevik.solo.events.ServerConnectedEvent;
import tv.soldevik.solo.helpers.analytics.GoogleAnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.SegmentationLogHelper;
import tv.soldevik.solo.managers.FileLogManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.FrameMaskModel;
import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.SegmentationLogModel;
import tv.soldevik.solo.server_api.MaskDecompiler;

public class DownloadMaskJob extends Job {

    private static final String TAG = "DownloadMaskJob";

    /**
     * Volatile so that cancelJob from another thread stops the read loop at the next chunk.
     */
    private volatile boolean mCancelJob;

    private final Context mContext;
    private final RecordedFileModel mRecordedFileModel;
    private final MaskDecompiler mMaskDecompiler;

    public DownloadMaskJob(Context context, RecordedFileModel recordedFileModel) {
        super(new Params(Priority.MEDIUM).requireNetwork());

        mContext = context;
        mRecordedFileModel = recordedFileModel;
        // Each mask arrives with its frame index and is posted together with the recorded file, so
        // subscribers know which video part it belongs to.
        mMaskDecompiler = new MaskDecompiler(new MaskDecompiler.FrameAvailableListener() {
            @Override
            public void onFrameMaskAvailable(int index, FrameMaskModel mask) {
                EventBus.getDefault().post(new FrameArriveForVideoPartEvent(mRecordedFileModel, index, mask));
            }
        });
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "Job added");
    }

    @Override
    public void onRun() throws Throwable {
        if (!mCancelJob) {
            mRecordedFileModel.setNeedToUpload(true);

            // The UUID string is appended directly to the configured base URL with no separator
            // added.
            String downloadUrl = RemoteConfigManager.getVideoDownloadURL(mContext) + mRecordedFileModel.getFileUUID().toString();
            downloadFromServer(downloadUrl);
        } else {
            Log.d(TAG, "onRun false job canceled");
        }
    }

    public void cancelJob() {
        Log.d(TAG, "cancel Job");
        mCancelJob = true;
    }

    @Override
    protected void onCancel() {
        Log.d(TAG, "Job canceled");
    }

    private void downloadFromServer(String downloadVideoUrl) {
        FileLogManager.writeMessage(mRecordedFileModel.getFileUUID(), new LogModel("Download start", new Date()));

        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(downloadVideoUrl);
            connection = (HttpURLConnection) url.openConnection();

            // 60 × 1000 = 60000 ms connect timeout; no read timeout is set, so a stalled body read
            // can block the job.
            connection.setConnectTimeout(60 * (int) DateUtils.SECOND_IN_MILLIS);
            connection.setRequestMethod("GET");

            // Any code other than 200 is only written to the file log: no frames, no
            // ServerConnectedEvent and no analytics follow.
            int response = connection.getResponseCode();
            FileLogManager.writeMessage(mRecordedFileModel.getFileUUID(), new LogModel("Download response: " + response, new Date()));

            if (response == HttpURLConnection.HTTP_OK) {
                // Timing starts after the response code arrives, so the recorded duration covers
                // only reading the body.
                long startDownloadTime = System.currentTimeMillis();
                Log.d(TAG, "respCode 200 startDownloading");
                EventBus.getDefault().post(new ServerConnectedEvent());

                inputStream = connection.getInputStream();

                byte[] data = new byte[4096];
                int count;
                // Reads up to 4096 bytes per pass and hands exactly count bytes on, so a short
                // final chunk is not padded.
                while ((count = inputStream.read(data, 0, data.length)) != -1) {
                    // A cancelled read returns before end() is called, so the last frames are
                    // never finished; the finally block still closes and logs "Download End".
                    if (mCancelJob) {
                        Log.d(TAG, "downloadFromServer cancelled");
                        return;
                    }

                    FileLogManager.writeMessage(mRecordedFileModel.getFileUUID(), new LogModel("Download read " + count + " bytes", new Date()));
                    mMaskDecompiler.write(data, 0, count);
                }

                // Called only after the stream reports end of data, to signal that no more input
                // follows.
                mMaskDecompiler.end();

                long finishDownloadTime = System.currentTimeMillis();
                // If no model was registered for this UUID, a fresh record-type-3 model is used
                // and reported as "unknown segmentation".
                SegmentationLogModel segmentationLogModel = SegmentationLogHelper.getSegmentationLogModel(mRecordedFileModel.getFileUUID());
                // Whole seconds by integer division, for example 2500 ms gives 2.
                segmentationLogModel.setDownloadTimeSec((int) ((finishDownloadTime - startDownloadTime) / DateUtils.SECOND_IN_MILLIS));
                GoogleAnalyticsHelper.logSegmentationEvent(segmentationLogModel);
            }
        } catch (IOException e) {
            // Only IOExceptions, such as timeouts or broken reads, are caught and printed; other
            // exceptions leave onRun and go to the job queue.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }

            // Written on every path, including non-200 responses, I/O errors and cancellation, so
            // each "Download start" has a matching end entry.
            FileLogManager.writeMessage(mRecordedFileModel.getFileUUID(), new LogModel("Download End", new Date()));
        }
    }

}
