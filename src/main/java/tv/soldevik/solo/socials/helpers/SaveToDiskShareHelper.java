/*
 * Saves the shared file to the device instead of sending it to an app. It moves the file into the
 * app directory, runs a media scan on it, shows a toast with a shortened path and reports success.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.utils.Utils;

public class SaveToDiskShareHelper extends BaseShareHelper {

    private Toast mToast;
    /**
     * Holds the moved file's path, and then the display form of it after the cut below.
     */
    private String mSavedFileName = null;

    public SaveToDiskShareHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);
    }

    @Override
    public ShareItemType getShareType() {
        return ShareItemType.SAVE;
    }

    @Override
    public void share(BaseActivity activity) {
        // move file into the app directory on disk
        mSavedFileName = Utils.moveFileToAppDirectory(getContext(), getShareFileName());
        MediaUtils.scanFiles(activity, mSavedFileName);
        // For example, a path ending in "/Movies/solo/a.mp4" becomes "/Movies/solo/a.mp4". If
        // there is no "Movies" folder in the path, the full path is shown.
        final int moviesIndex = mSavedFileName.indexOf(Environment.DIRECTORY_MOVIES);

        // truncate path to /Movies/...
        if (moviesIndex != -1) {
            mSavedFileName = "/" + mSavedFileName.substring(moviesIndex);
        }

        // Cancels the last toast so that repeated saves replace the message instead of queuing.
        if (mToast != null) mToast.cancel();
        mToast = Toast.makeText(getContext(), "File saved to\n" + mSavedFileName, Toast.LENGTH_SHORT);
        mToast.show();
        sendOnSuccess();
    }
}
