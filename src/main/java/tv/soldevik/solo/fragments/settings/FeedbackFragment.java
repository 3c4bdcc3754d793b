/*
 * Shows a form with an email address and free-text feedback, and sendEmail queues a
 * SendFeedbackJob on the app-wide job manager. onCreateView inflates the layout and binds both
 * fields, so sendEmail and getCustomFeedback can only run once the view exists. The job's body
 * comes from getCustomFeedback, which combines the same fields with device details, and a short
 * toast reports each outcome to the user.
 */
package tv.soldevik.solo.fragments.settings;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import tv.soldevik.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.jobs.SendFeedbackJob;
import tv.soldevik.solo.utils.Utils;

public class FeedbackFragment extends Fragment {

    private static final String TAG = FeedbackFragment.class.getSimpleName();

    /**
     * Package-private rather than private, so the generated binder in the same package can assign
     * it.
     */
    @Bind(R.id.etUserEmail)
    EditText mUserEmailEditText;
    @Bind(R.id.etUserFeedback)
    EditText mUserFeedbackEditText;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    public void sendEmail() {
        String email = mUserEmailEditText.getText().toString();
        String feedback = mUserFeedbackEditText.getText().toString();
        // Empty feedback sends nothing and shows the empty-content toast, whatever the email field
        // holds; the email is looked at only once feedback is present.
        if (!TextUtils.isEmpty(feedback)) {
            if (TextUtils.isEmpty(email)) {
                // Send anonymous feedback, no validation needed
                SoloApp.getInstance().getJobManager().addJob(new SendFeedbackJob(getActivity(), null, getCustomFeedback()));
                showToast(R.string.feedback_send);
            } else {
                // A non-empty email must pass Utils.isValidEmail; if it fails, no job is queued
                // and only the invalid-email toast is shown.
                if (Utils.isValidEmail(email)) {
                    SoloApp.getInstance().getJobManager().addJob(new SendFeedbackJob(getActivity(), email, getCustomFeedback()));
                    showToast(R.string.feedback_send);
                } else {
                    showToast(R.string.invalid_email);
                }
            }
        } else {
            showToast(R.string.empty_content);
        }
    }

    private String getCustomFeedback() {
        String deviceModel = Utils.getDeviceName();
        Point screenSize = Utils.getScreenSize(getActivity());

        String userEmail = mUserEmailEditText.getText().toString();

        // Reads the email field again, so an empty one gives the first line "Feedback from
        // anonymous"; each value sits on its own line, and the user's text comes last.
        String customBody = "Feedback from "
                + (TextUtils.isEmpty(userEmail) ? "anonymous" : userEmail) + "\n"
                + "Device : " + deviceModel + "\n"
                + "Api : " + Build.VERSION.SDK_INT + "\n"
                + "App version : " + Utils.getAppVersionText(getContext()) + "\n"
                + "Screen size : " + screenSize.x + "x" + screenSize.y + "\n"
                + "User feedback : " + mUserFeedbackEditText.getText().toString();

        Log.d(TAG, "getCustomFeedback: " + customBody);
        return customBody;
    }

    private void showToast(@StringRes int resID) {
        Toast.makeText(getActivity(), resID, Toast.LENGTH_SHORT).show();
    }
}
