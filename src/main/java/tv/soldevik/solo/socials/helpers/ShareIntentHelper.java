/*
 * Shares through an ACTION_SEND intent aimed at the app named by getPackageName. Without a file
 * Uri it reports onError. If the app is not installed, it opens the store page instead. Otherwise
 * it builds the intent with the file and optional text, targets the matching activity, starts it
 * and logs the analytics event.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.utils.Utils;

public abstract class ShareIntentHelper extends BaseShareHelper {

    public ShareIntentHelper(Context context, int recordType, String fileName) {
        super(context, recordType, fileName);
    }

    /**
     * This name is used three ways: to check that the app is installed, to pick the activity by
     * name prefix, and to open the store page.
     */
    public abstract String getPackageName();

    @Override
    public void share(BaseActivity activity) {
        // Without a comment the intent gets no EXTRA_TEXT and only the media type.
        share(activity, null);
    }

    @Override
    public void share(BaseActivity activity, String comment) {
        final Uri shareFileUri = getShareFileUri();
        // Nothing is launched and no analytics event is logged when there is no file.
        if (shareFileUri == null) {
            if (getShareResultListener() != null) getShareResultListener().onError();
        } else if (Utils.isPackageInstalled(getPackageName(), getContext())) {

            final Intent share = new Intent(Intent.ACTION_SEND);
            // The text type set here is replaced right after by the media type; the comment
            // survives only as EXTRA_TEXT.
            if (comment != null) {
                share.putExtra(Intent.EXTRA_TEXT, comment);
                share.setType("text/plain");
            }
            // set mime type based on content
            if (isSharingPhotoContent()) {
                share.setType("image/jpeg");
            } else {
                share.setType("video/*");
            }
            // add attached file
            share.putExtra(Intent.EXTRA_STREAM, shareFileUri);

            // target the matching activity of the package
            final List<ResolveInfo> resolvedInfoList = getContext().getPackageManager()
                    .queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            // Each match whose package starts with the target name sets the explicit class, so the
            // last match wins. With no match the intent stays implicit and the system resolves it.
            for (ResolveInfo resolveInfo : resolvedInfoList) {
                if (resolveInfo.activityInfo.packageName.startsWith(getPackageName())) {
                    share.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                }
            }

            getContext().startActivity(share);
            // The event is logged only on this branch, after the launch call has returned.
            sendFlurryAction();
        } else {
            // no package => go to Market
            Utils.goToMarket(getContext(), getPackageName());
        }
    }
}
