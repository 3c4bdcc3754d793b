/*
 * Background queue job that posts a user's feedback text, with an optional email, to a feedback
 * URL read from remote configuration. It is queued at high priority and requires network, so the
 * queue holds it until a connection is available. Each run of onRun sends the request once. Errors
 * during the send are rethrown, so the queue's default retry policy decides whether the job runs
 * again.
 */
package tv.soldevik.solo.jobs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tv.soldevik.solo.managers.RemoteConfigManager;

public class SendFeedbackJob extends Job {
    private static final String TAG = "SendFeedbackJob";

    private final String mUserFeedback;
    private final String mUserEmail;
    /**
     * Used only to look up the feedback URL at send time.
     */
    private final Context mContext;

    public SendFeedbackJob(Context context, String userEmail, String userFeedback) {
        super(new Params(Priority.HIGH).requireNetwork());
        this.mContext = context;
        this.mUserEmail = userEmail;
        this.mUserFeedback = userFeedback;
    }


    @Override
    public void onAdded() {
        Log.d(TAG, "onAdded");
    }

    @Override
    public void onRun() throws Throwable {
        sendEmail(mUserEmail, mUserFeedback);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // A failed send is thrown from sendEmail, so the queue runs the job again up to its retry
        // limit.
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    private void sendEmail(String email, String feedback) throws Exception {
        HttpURLConnection urlConnection = null;
        BufferedWriter bw = null;
        OutputStream os = null;
        try {
            URL url = new URL(RemoteConfigManager.getFeedbackUrl(mContext));

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            StringBuilder content = new StringBuilder();
            if (!TextUtils.isEmpty(email)) {
                content.append("email=")
                        .append(URLEncoder.encode(email, "UTF-8"))
                        .append("&");
            }
            content
                    .append("feedback=").append(URLEncoder.encode(
                    feedback, "UTF-8"));

            os = urlConnection.getOutputStream();

            bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            bw.write(content.toString());
            bw.flush();

            // Reading the response code completes the request; an HTTP error status does not throw
            // here, so it is only logged and the run ends as a success.
            int respCode = urlConnection.getResponseCode();
            String response = urlConnection.getResponseMessage();

            Log.d(TAG, "sendEmail: respCode "+respCode+ " response: "+response);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Cleanup runs on both success and failure; each close is guarded on its own, so a
            // failed close does not stop the disconnect.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onCancel() {
        Log.d(TAG, "onCancel");
    }
}
