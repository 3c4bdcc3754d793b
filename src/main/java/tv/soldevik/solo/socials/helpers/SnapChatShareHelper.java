package tv.soldevik.solo.socials.helpers;

import android.content.Context;

import java.io.File;

import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.utils.Utils;

/**
 * Shares to the Snapchat app through the ShareIntentHelper flow. For photos it shares a fixed file
 * from the temp directory instead of the name given at construction.
 */
public class SnapChatShareHelper extends ShareIntentHelper {

    public SnapChatShareHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);
    }

    @Override
    public ShareItemType getShareType() {
        return ShareItemType.SNAPCHAT;
    }

    @Override
    public String getPackageName() {
        return "com.snapchat.android";
    }

    @Override
    public String getShareFileName() {
        String path = null;
        if (isSharingPhotoContent()) {
            // Photos are read from this temp file, not from the constructor's file name.
            path = Utils.getFileFromTempDir(getContext(), "solo_to_snapchat.jpg");
            // if file wasn't created properly we shouldn't open Snapchat
            final File file = new File(path);
            // A missing file gives a null path, and so a null Uri, so share reports onError
            // instead of opening the app.
            if (!file.exists()) {
                path = null;
            }
        } else {
            // For video the file name given at construction is used unchanged.
            path = super.getShareFileName();
        }
        return path;
    }
}
