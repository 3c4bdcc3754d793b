/*
 * Picks the first screen from the show-intro preference and logs the start to Google Analytics.
 * When SwitchToCameraEvent arrives, the camera fragment replaces the intro in the same container.
 * Remote config messages are checked on every onCreate, restores included, but the startup and
 * upgrade flags are cleared once shown, so only the blocking dialog comes back. Permission results
 * are handed to the camera fragment found by tag, activity results pass through to the fragment
 * manager, and analytics go to Flurry under Camera.
 */
package tv.soldevik.solo.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.solo.R;
import tv.soldevik.solo.events.SwitchToCameraEvent;
import tv.soldevik.solo.fragments.CameraFragment;
import tv.soldevik.solo.fragments.intro.IntroFragment;
import tv.soldevik.solo.helpers.analytics.GoogleAnalyticsHelper;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.managers.RemoteConfigManager;

/**
 * The launcher: shows the intro on the first start and the camera screen after it (on
 * SwitchToCameraEvent), and the camera screen on every later start. The remote config stored when
 * it starts may block the app or bring a new startup or upgrade message.
 */
public class CameraActivity extends BaseActivity {

    private static final String TAG = "CameraActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            boolean showIntro = PreferenceManager.getShowIntro(this);
            GoogleAnalyticsHelper.logApplicationStartEvent(showIntro);
            if (showIntro) {
                showFragment(new IntroFragment(), IntroFragment.TAG);
            } else {
                showFragment(new CameraFragment(), CameraFragment.TAG);
            }
        }
        showRemoteConfigMessages();
    }

    /**
     * A blocked app shows only a dialog whose button closes the launcher; a new startup or upgrade
     * message shows once.
     */
    private void showRemoteConfigMessages() {
        // Read before the block check because the blocking dialog appends it too.
        String startupMessage = RemoteConfigManager.getStartUpMessage(this);
        if (RemoteConfigManager.getConfigBlockAPP(this)) {
            String message = getString(R.string.app_blocked_message);
            // An empty message, or the text false in any letter case, is not appended. For
            // example, the startup text Back soon gives the blocked text, a blank line, then Back
            // soon.
            if (!TextUtils.isEmpty(startupMessage) && !"false".equalsIgnoreCase(startupMessage)) {
                message += "\n\n" + startupMessage;
            }
            // Not cancelable, and touches outside are ignored by showStickyDialog, so only the
            // button closes it, and the button ends the activity.
            showStickyDialog(new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.close_button_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create());
            return;
        }
        // Both messages, when due, share one dialog separated by a blank line, startup first: Hi
        // and Update give Hi, a blank line, then Update.
        List<String> messages = new ArrayList<>();
        if (RemoteConfigManager.getConfigShowStartupMessage(this)) {
            messages.add(startupMessage);
            // Each flag is cleared as soon as its message is queued, so a later onCreate does not
            // show it again even if this dialog is never acknowledged.
            RemoteConfigManager.setConfigShowStartupMessage(this, false);
        }
        if (RemoteConfigManager.getConfigShowUpgradeMessage(this)) {
            messages.add(RemoteConfigManager.getUpgradeMessage(this));
            RemoteConfigManager.setConfigShowUpgradeMessage(this, false);
        }
        if (!messages.isEmpty()) {
            showStickyDialog(new AlertDialog.Builder(this)
                    .setMessage(TextUtils.join("\n\n", messages))
                    .setPositiveButton(R.string.ok, null)
                    .create());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while started, so a SwitchToCameraEvent posted while the activity is
        // stopped does not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The intro is over: later starts open the camera screen at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SwitchToCameraEvent event) {
        Log.d(TAG, "onEvent: SwitchToCameraEvent");
        PreferenceManager.setShowIntro(this, false);
        // Using CameraFragment.TAG here is what lets onRequestPermissionsResult find the fragment.
        showFragment(new CameraFragment(), CameraFragment.TAG);
    }

    private void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flCameraFrameContainer, fragment, tag)
                .commit();
    }

    /**
     * CameraFragment asks through ActivityCompat with this activity, so the answer comes here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The lookup is by tag, so the result is forwarded whether the camera fragment was shown
        // at launch or after the intro. While the intro is still shown, nothing is forwarded.
        Fragment cameraFragment = getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        if (cameraFragment != null) {
            cameraFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The fragment manager hands a result to the fragment that asked for it (the audio pick).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult request: " + requestCode + " resultCode: " + resultCode);
        // Keep the super call: it routes the result to the fragment that asked for it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void sendFlurry(String action) {
        // Logs a Flurry event named Camera with the category and the given action as parameters.
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put("Category", "Camera");
        articleParams.put("Action", action);
        FlurryAgent.logEvent("Camera", articleParams);
    }
}
