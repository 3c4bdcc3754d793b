/*
 * Sends the photo or video to the Facebook app through the intent flow in ShareIntentHelper.
 * Photos are always accepted, but a video must be longer than one second. Otherwise the error
 * dialog shows its real length.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.Locale;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;

public class FacebookShareHelper extends ShareIntentHelper {

    private static final String ERROR_DIALOG_MESSAGE = "Make a longer selfie video to share on Facebook (min 1 sec)";
    /**
     * The value is in milliseconds. The check below uses a strict greater-than, so a video of
     * exactly 1000 ms is rejected.
     */
    private final long MIN_VIDEO_DURATION = 1000;

    public FacebookShareHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);

        Log.d(TAG, "constructor recordType : " + recordType + " fileName: " + fileName);

    }

    @Override
    public ShareItemType getShareType() {
        return ShareItemType.FACEBOOK;
    }

    @Override
    public String getPackageName() {
        return "com.facebook.katana";
    }

    @Override
    public boolean canShare() {
        // For example, a 1000 ms video gives false and a 1001 ms video gives true; photos skip the
        // length check.
        return isSharingPhotoContent() || getVideoDuration() > MIN_VIDEO_DURATION;
    }

    @Override
    public void showErrorDialog(BaseActivity activity) {
        // For an 800 ms clip the title reads "Current video is 0.80 seconds length". Locale.US
        // keeps the decimal point whatever the device locale.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(String.format(Locale.US, ERROR_DIALOG_TITLE, getVideoDuration() / 1000f))
                .setMessage(ERROR_DIALOG_MESSAGE)
                .setPositiveButton(android.R.string.ok, null);
        activity.showStickyDialog(alertDialogBuilder.create());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the result on to the base method, which does nothing.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
