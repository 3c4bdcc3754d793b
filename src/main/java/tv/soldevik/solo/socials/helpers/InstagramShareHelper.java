/*
 * Sends content to the Instagram app through the ShareIntentHelper intent flow. Videos must be
 * longer than three seconds, while photos are always allowed.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import java.util.Locale;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;

public class InstagramShareHelper extends ShareIntentHelper {

    private static final String ERROR_DIALOG_MESSAGE = "Make a longer selfie video to share on Instagram (min 3 sec)";
    /**
     * In milliseconds. Because the comparison is strict, a clip of exactly 3000 ms is refused.
     */
    private static final long MIN_VIDEO_DURATION = 3000;

    public InstagramShareHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);
    }

    @Override
    public ShareItemType getShareType() {
        return ShareItemType.INSTAGRAM;
    }

    @Override
    public boolean canShare() {
        // For example, 2999 ms or 3000 ms gives false and 3001 ms gives true.
        return isSharingPhotoContent() || getVideoDuration() > MIN_VIDEO_DURATION;
    }

    @Override
    public String getPackageName() {
        return "com.instagram.android";
    }

    @Override
    public void showErrorDialog(BaseActivity activity) {
        // The title shows the length in seconds; for example, 2400 ms reads as 2.40.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(String.format(Locale.US, ERROR_DIALOG_TITLE, getVideoDuration() / 1000f))
                .setMessage(ERROR_DIALOG_MESSAGE)
                .setPositiveButton(android.R.string.ok, null);
        activity.showStickyDialog(alertDialogBuilder.create());
    }
}
