/*
 * Sends content to the Messenger app through the ShareIntentHelper intent flow. Videos must be
 * longer than one second, while photos always pass.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import java.util.Locale;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;

public class MessengerShareHelper extends ShareIntentHelper {

    private static final String ERROR_DIALOG_MESSAGE = "Make a longer selfie video to share on Messenger (min 1 sec)";
    /**
     * In milliseconds. Because the comparison is strict, a clip of exactly 1000 ms is refused.
     */
    private static final long MIN_VIDEO_DURATION = 1000;

    public MessengerShareHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);
    }

    @Override
    public ShareItemType getShareType() {
        return ShareItemType.MESSENGER;
    }

    @Override
    public String getPackageName() {
        return "com.facebook.orca";
    }

    @Override
    public boolean canShare() {
        // For example, 1000 ms gives false and 1500 ms gives true; photo content always returns
        // true.
        return isSharingPhotoContent() || getVideoDuration() > MIN_VIDEO_DURATION;
    }

    @Override
    public void showErrorDialog(BaseActivity activity) {

        // The title shows the length in seconds, for example 0.50 for 500 ms, next to the message
        // about the minimum length.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(String.format(Locale.US, ERROR_DIALOG_TITLE, getVideoDuration() / 1000f))
                .setMessage(ERROR_DIALOG_MESSAGE)
                .setPositiveButton(android.R.string.ok, null);
        activity.showStickyDialog(alertDialogBuilder.create());
    }
}
