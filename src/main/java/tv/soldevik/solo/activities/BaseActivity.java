/*
 * Shared base for the app's activities. Subclasses report analytics through sendFlurry and show
 * dialogs through showStickyDialog, so that onDestroy can dismiss the last one. They also log a
 * missing file or a failed ffmpeg step to Crashlytics, tagged with their class name.
 */
package tv.soldevik.solo.activities;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import it.sephiroth.android.library.tooltip.Tooltip;

import tv.soldevik.solo.R;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.interfaces.SimpleToolTipCallback;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.utils.Utils;

/**
 * Parent of the app's screens: dialogs that stay until the code or the user closes them, tips, and
 * the logging of failed file steps.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Only the most recent dialog passed to showStickyDialog is kept.
     */
    private Dialog mStickyDialog;

    public abstract void sendFlurry(String action);

    /**
     * Shows the dialog; a touch outside does not close it, and it is dismissed with the activity.
     */
    public void showStickyDialog(Dialog dialog) {
        mStickyDialog = dialog;
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void showNotEnoughMemoryDialog() {
        showStickyDialog(new AlertDialog.Builder(this)
                .setMessage(R.string.not_enough_memory_message)
                .setPositiveButton(R.string.ok, null)
                .create());
    }

    public void showToolTip(View anchor, String text, SimpleToolTipCallback callback) {
        Tooltip.show(anchor, text, callback);
    }

    /**
     * When the named file does not exist, logs the operation, the count from
     * RecordedFilesStorageHelper and the activity class; an existing file logs nothing.
     */
    public void checkFileExisting(String fileName, String operation) {
        if (!Utils.fileExist(fileName)) {
            CrashlyticsHelper.logFileMissingEvent(RecordedFilesStorageHelper.getInstance().getCount(), operation,
                    getClass().getSimpleName());
        }
    }

    public void logFFMPEGError(String operation, String input, String output) {
        CrashlyticsHelper.logFFmpegError(getClass().getSimpleName(), operation, input, output);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving the activity's window.
        if (mStickyDialog != null && mStickyDialog.isShowing()) {
            mStickyDialog.dismiss();
        }
        super.onDestroy();
    }
}
