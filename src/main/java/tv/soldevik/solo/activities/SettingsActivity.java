/*
 * Hosts the settings screens. onCreate puts the settings list in the frame container as the base
 * screen. Each item selection replaces it with a feedback or web-page fragment that is pushed onto
 * the back stack and logged to Flurry. The toolbar is updated by a Handler message sent 250 ms
 * after a selection, which reads mSelectedFragment. When going back, the toolbar is reset at once
 * to its default look. The hardware back key and the toolbar back button share handleGoBack, which
 * pops the stack or finishes the activity.
 */
package tv.soldevik.solo.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flurry.android.FlurryAgent;
import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import tv.soldevik.solo.R;
import tv.soldevik.solo.enums.WebPageType;
import tv.soldevik.solo.fragments.settings.FeedbackFragment;
import tv.soldevik.solo.fragments.settings.SettingsFragment;
import tv.soldevik.solo.fragments.settings.WebPageFragment;

public class SettingsActivity extends BaseActivity implements SettingsFragment.OnSettingsFragmentInteractionListener {

    private static final String TAG = "SettingsActivity";

    /**
     * These are the item ids received in onItemSelected, and they choose the fragment, the toolbar
     * look and the analytics action.
     */
    private static final int ABOUT_FRAGMENT = 3;
    private static final int TERMS_OF_SERVICE_FRAGMENT = 2;
    private static final int PRIVACY_POLICY_FRAGMENT = 1;
    private static final int FEEDBACK_FRAGMENT = 0;

    private static final int MSG_UPDATE_TOOLBAR = 0;

    @Bind(R.id.ivToolbarLogo)
    ImageView mToolbarLogo;
    @Bind(R.id.btnToolbarNext)
    Button mToolbarNext;
    @Bind(R.id.tvToolbarTitle)
    TextView mToolbarTitle;

    private SettingsFragment mSettingsFragment;
    /**
     * Kept so that onSendClick can ask the feedback screen to send; it is set only when feedback
     * is selected.
     */
    private FeedbackFragment mFeedbackFragment;
    /**
     * Read when the delayed toolbar message arrives, not when it is sent.
     */
    private int mSelectedFragment;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TOOLBAR:
                    // A later selection that changes mSelectedFragment before delivery decides the
                    // toolbar.
                    updateToolbar(mSelectedFragment);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Slidr.attach(this);
        ButterKnife.bind(this);

        //add settings fragment
        mSettingsFragment = SettingsFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // This transaction is not added to the back stack, so a stack count of 0 later means only
        // this base screen is showing.
        transaction.replace(R.id.flSettingsFrameContainer, mSettingsFragment, mSettingsFragment.getClass().getSimpleName());
        transaction.commit();
    }

    @OnClick(R.id.btnToolbarNext)
    public void onSendClick() {
        // Sending happens only if a feedback fragment was created; the activity finishes either
        // way.
        if (mFeedbackFragment != null) {
            mFeedbackFragment.sendEmail();
        }

        finish();
    }

    @OnClick(R.id.ibToolbarBack)
    public void onBackButton(){
        handleGoBack();
    }

    @Override
    public void onBackPressed() {
        handleGoBack();
    }

    private void handleGoBack(){
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        Log.d(TAG, "handleGoBack: stack count: " + backStackEntryCount);
        if (backStackEntryCount == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
            // A toolbar update still pending for the closed screen is dropped.
            mHandler.removeMessages(MSG_UPDATE_TOOLBAR);
            // The id -1 matches no case, so the toolbar shows the logo and hides the title and
            // Next.
            updateToolbar(-1);
        }
    }

    @Override
    public void sendFlurry(String action) {
        // Unknown ids map to an empty action, and nothing is logged for them.
        if (!TextUtils.isEmpty(action)) {
            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("Category", "Settings");
            articleParams.put("Action", action);
            FlurryAgent.logEvent("Settings", articleParams);
        }
    }

    @Override
    public void onItemSelected(int id) {
        mSelectedFragment = id;
        //switch fragment
        Fragment fragment = getFragment(id);
        // An unknown id gives null, so no transaction runs, but the toolbar update is still
        // scheduled and ends in the default look.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The first two animations play on push and the last two on pop.
            transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left, R.anim.slide_from_left, R.anim.slide_to_right);
            transaction.replace(R.id.flSettingsFrameContainer, fragment, fragment.getClass().getSimpleName());
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.commit();
        }

        // Dropping any pending message keeps only one update. For example, selections at 0 ms and
        // 100 ms give a single update at 350 ms.
        mHandler.removeMessages(MSG_UPDATE_TOOLBAR);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TOOLBAR, 250);

        //send flurry
        sendFlurry(getFlurryAction(id));
    }

    private String getFlurryAction(int id) {
        String result = "";
        switch (id) {
            case FEEDBACK_FRAGMENT:
                result = "Feedback click";
                break;
            case PRIVACY_POLICY_FRAGMENT:
                result = "Privacy policy click";
                break;
            case TERMS_OF_SERVICE_FRAGMENT:
                result = "Terms of Service click";
                break;
            case ABOUT_FRAGMENT:
                result = "About click";
                break;
        }
        return result;
    }

    private Fragment getFragment(int id) {
        //create fragment for the selected item
        Fragment fragment = null;
        switch (id) {
            case FEEDBACK_FRAGMENT:
                // The chained assignment also keeps the instance for onSendClick.
                fragment = mFeedbackFragment = FeedbackFragment.newInstance();
                break;
            case TERMS_OF_SERVICE_FRAGMENT:
                fragment = WebPageFragment.newInstance(WebPageType.TERMS_OF_SERVICE);
                break;
            case PRIVACY_POLICY_FRAGMENT:
                fragment = WebPageFragment.newInstance(WebPageType.PRIVACY_POLICY);
                break;
            case ABOUT_FRAGMENT:
                fragment = WebPageFragment.newInstance(WebPageType.ABOUT);
                break;
        }
        return fragment;
    }

    /**
     * Feedback shows a title and the Send button, and About shows only a title. Privacy policy
     * (1), terms (2) and any other id fall to the default look.
     */
    private void updateToolbar(int id) {
        switch (id) {
            case FEEDBACK_FRAGMENT:
                mToolbarLogo.setVisibility(View.GONE);
                mToolbarTitle.setText(R.string.feedback_fragment_title);
                mToolbarTitle.setVisibility(View.VISIBLE);
                mToolbarNext.setText(R.string.button_send_caption);
                mToolbarNext.setVisibility(View.VISIBLE);
                break;
            case ABOUT_FRAGMENT: {
                mToolbarLogo.setVisibility(View.GONE);
                mToolbarTitle.setText(R.string.about_fragment_title);
                mToolbarTitle.setVisibility(View.VISIBLE);
                mToolbarNext.setVisibility(View.GONE);
                break;
            }
            default:
                mToolbarLogo.setVisibility(View.VISIBLE);
                mToolbarTitle.setVisibility(View.GONE);
                mToolbarNext.setVisibility(View.GONE);
                break;
        }
    }
}
