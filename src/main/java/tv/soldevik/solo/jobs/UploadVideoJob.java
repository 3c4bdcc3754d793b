/*
 * Runs as a queued job that waits for a network, streams one recorded file to the server over
 * HttpURLConnection, and logs start, response and end through FileLogManager under the file's
 * UUID. onRun builds the URL from the remote config and the UUID. uploadToServer returns true only
 * for HTTP 200; any other code, or an IOException, leaves the clip flagged through
 * setNeedToUpload. On success, the upload time in whole seconds goes to the segmentation log model
 * for that UUID.
 */
package tv.soldevik.solo.jobs;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import tv.soldevik.solo.helpers.analytics.SegmentationLogHelper;
import tv.soldevik.solo.managers.FileLogManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.model.RecordedFileModel;

/**
 * Sends a clip's server-ready file as the body of a POST to the upload URL followed by the file's
 * UUID, the key DownloadMaskJob later asks the segmentation URL for. A failed upload marks the
 * clip to be sent again.
 */
public class UploadVideoJob extends Job {

    private static final String TAG = "UploadVideoJob";
    private static final int BUFFER_SIZE = 8192;

    private final Context mContext;
    private final RecordedFileModel mRecordedFileModel;

    public UploadVideoJob(Context context, RecordedFileModel recordedFileModel) {
        // High priority; the job queue holds the job until a network is present.
        super(new Params(Priority.HIGH).requireNetwork());
        mContext = context;
        mRecordedFileModel = recordedFileModel;
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "Job added");
    }

    @Override
    public void onRun() throws Throwable {
        // The configured URL serves as a prefix, with the UUID appended exactly as it is.
        if (!uploadToServer(RemoteConfigManager.getVideoUploadURL(mContext) + mRecordedFileModel.getFileUUID().toString())) {
            // onRun still returns normally on failure, so the job does not end in a thrown error;
            // the flag is what marks the clip for another upload.
            mRecordedFileModel.setNeedToUpload(true);
        }
    }

    @Override
    protected void onCancel() {
        Log.d(TAG, "Job canceled");
    }

    private boolean uploadToServer(String uploadUrl) {
        FileLogManager.writeMessage(mRecordedFileModel.getFileUUID(), new LogModel("Upload start", new Date()));

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        boolean uploaded = false;

        try {
            File file = new File(mRecordedFileModel.getServerReadyFileName());
            // Timing starts before the file opens, so the measured time includes connecting and
            // waiting for the response.
            long startUploadTime = System.currentTimeMillis();
            inputStream = new FileInputStream(file);

            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            // Connect timeout of 60 * 1000 = 60,000 ms.
            connection.setConnectTimeout(60 * (int) DateUtils.SECOND_IN_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "video/mp4");
            // Fixed-length mode streams the body without buffering it in memory, so the bytes
            // written must total file.length().
            connection.setFixedLengthStreamingMode(file.length());

            OutputStream outputStream = connection.getOutputStream();
            byte[] data = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
            // The body is closed before getResponseCode, which completes the request and reads the
            // reply.
            outputStream.close();

            int response = connection.getResponseCode();
            FileLogManager.writeMessage(mRecordedFileModel.getFileUUID(), new LogModel("Upload response: " + response, new Date()));
            Log.d(TAG, "upload " + uploadUrl + " respCode " + response);

            // Only 200 counts as success; for example, 201 or 204 is treated as a failure.
            uploaded = response == HttpURLConnection.HTTP_OK;
            if (uploaded) {
                // Integer division drops the fraction, so 2,900 ms is recorded as 2 seconds.
                SegmentationLogHelper.getSegmentationLogModel(mRecordedFileModel.getFileUUID())
                        .setUploadTimeSec((int) ((System.currentTimeMillis() - startUploadTime) / DateUtils.SECOND_IN_MILLIS));
            }
        } catch (IOException e) {
            // The failure is only printed; uploaded stays false, so onRun marks the clip for
            // another upload.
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
                // Runs in finally after both success and failure, as does the end log below.
                connection.disconnect();
            }

            FileLogManager.writeMessage(mRecordedFileModel.getFileUUID(), new LogModel("Upload End", new Date()));
        }
        return uploaded;
    }
}
