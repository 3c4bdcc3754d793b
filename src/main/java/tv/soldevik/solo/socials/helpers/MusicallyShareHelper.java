/*
 * Shares without launching another app. It moves the file into the app directory, shows an
 * instruction dialog, runs a media scan on the moved file and reports success right away. Videos
 * must be longer than four seconds. The dialog is kept in a field so that the OK button in its
 * custom view can close it.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import tv.soldevik.solo.R;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.utils.Utils;

public class MusicallyShareHelper extends ShareIntentHelper {

    private static final String ERROR_DIALOG_MESSAGE = "Make a longer selfie video to share on Musical.ly (min 4 sec)";
    /**
     * In milliseconds. Because the comparison is strict, a clip of exactly 4000 ms is refused.
     */
    private static final long MIN_VIDEO_DURATION = 4000;

    /**
     * Assigned in share before the dialog is shown, and read later by the OK button's click
     * listener.
     */
    private AlertDialog mMusicallyAlertDialog;

    public MusicallyShareHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);
    }

    @Override
    public ShareItemType getShareType() {
        return ShareItemType.MUSICALLY;
    }

    @Override
    public boolean canShare() {
        // For example, 4000 ms gives false and 4200 ms gives true.
        return isSharingPhotoContent() || getVideoDuration() > MIN_VIDEO_DURATION;
    }

    @Override
    public void showErrorDialog(BaseActivity activity) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext())
                .setTitle(String.format(Locale.US, ERROR_DIALOG_TITLE, getVideoDuration() / 1000f))
                .setMessage(ERROR_DIALOG_MESSAGE)
                .setPositiveButton(android.R.string.ok, null);
        activity.showStickyDialog(alertDialogBuilder.create());
    }

    @Override
    public String getPackageName() {
        // Returns null: share(BaseActivity) is overridden below and never checks for an installed
        // package.
        return null;
    }

    @Override
    public void share(BaseActivity activity) {
        // move the file into the app directory and scan it
        final String fileName = Utils.moveFileToAppDirectory(getContext(), getShareFileName());
        // The view's click listener reads the field only when clicked, so assigning the field here
        // is enough for OK to dismiss this dialog.
        mMusicallyAlertDialog = new AlertDialog.Builder(getContext())
                .setView(getMusicalLyDialogView(isSharingPhotoContent()))
                .create();
        activity.showStickyDialog(mMusicallyAlertDialog);
        MediaUtils.scanFiles(activity, fileName);
        // Success is reported as soon as the dialog is shown, since there is no outside app result
        // to wait for.
        sendOnSuccess();
    }

    private View getMusicalLyDialogView(boolean isPhoto) {
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing a null parent leaves the layout parameters to the dialog that hosts the view.
        final View rootView = inflater.inflate(R.layout.dialog_musical_ly, null);

        final TextView textView = (TextView) rootView.findViewById(R.id.tvMusicalLyDialogTitle);
        // Picks the photo or the video title to match the content being shared.
        textView.setText(isPhoto ? R.string.dialog_musical_ly_title_photo : R.string.dialog_musical_ly_title_video);

        rootView.findViewById(R.id.ibMusicalLyDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers a click that arrives before the field has been set.
                if (mMusicallyAlertDialog != null) mMusicallyAlertDialog.dismiss();
            }
        });
        return rootView;
    }
}
