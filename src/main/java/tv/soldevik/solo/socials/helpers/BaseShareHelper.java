/*
 * Base for every share target in this package: it holds the context, the record type and the file
 * to share, and reads the video's duration once at construction unless the content is a photo.
 * Subclasses give the share type and override share, canShare and the dialog hooks, which do
 * nothing by default. When a share completes, sendOnSuccess reports it to the optional listener.
 * sendFlurryAction logs an analytics event whose action text is picked from the share type.
 */
package tv.soldevik.solo.socials.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.utils.MediaUtils;

public abstract class BaseShareHelper {

    /**
     * Holds the simple name of the concrete subclass, so log lines name the actual share target.
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * The argument is seconds as a float with two decimals; for example, 2500 ms divided by 1000f
     * gives "Current video is 2.50 seconds length".
     */
    public static final String ERROR_DIALOG_TITLE = "Current video is %.2f seconds length";

    private ShareResultListener mListener;

    public interface ShareResultListener {
        void onSuccess(@Nullable ShareItemType item);
        void onError();
    }

    private final Context mContext;
    private final String mFileName;
    private final int mRecordType;
    /**
     * Stays 0 for photo content, because the constructor only reads a duration for video.
     */
    private long mVideoDuration = 0;

    public BaseShareHelper(Context context, int recordType, @Nullable String fileName) {
        mContext = context;
        mRecordType = recordType;
        this.mFileName = fileName;
        // This check reads mRecordType, so the record type must be assigned before this line or
        // every item would be taken as video.
        if (!isSharingPhotoContent()) {
            mVideoDuration = MediaUtils.getDuration(context, this.mFileName);
        }
    }

    public void setShareResultListener(@Nullable ShareResultListener listener) {
        mListener = listener;
    }

    public ShareResultListener getShareResultListener() {
        return mListener;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isSharingPhotoContent() {
        // A record type of 1 counts as a photo; any other value is handled as video here and in
        // the duration lookup.
        return mRecordType == 1;
    }

    @Nullable
    public String getShareFileName() {
        return mFileName;
    }

    public long getVideoDuration() {
        return mVideoDuration;
    }

    @Nullable
    public Uri getShareFileUri() {
        final String fileName = getShareFileName();
        // A null or empty name gives a null Uri, which the share methods report through onError.
        // The name comes through the overridable getter, so a subclass can change which file is
        // shared.
        return TextUtils.isEmpty(fileName) ? null : Uri.fromFile(new File(getShareFileName()));
    }

    public abstract ShareItemType getShareType();

    /**
     * By default any content may be shared; subclasses with a minimum video length override this.
     */
    public boolean canShare() {
        return true;
    }

    public void share(BaseActivity activity) {}

    public void share(BaseActivity activity, String comment) {}

    public void showErrorDialog(BaseActivity activity) {}

    public void showAddCommentDialog(BaseActivity activity) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * The listener is optional. The item passed is this helper's share type.
     */
    public void sendOnSuccess() {
        if (getShareResultListener() != null) {
            getShareResultListener().onSuccess(getShareType());
        }
    }

    /**
     * Sends the event "Editor" with a fixed category of "Settings" and the action from
     * getFlurryAction.
     */
    public final void sendFlurryAction() {
        final Map<String, String> articleParams = new HashMap<>();
        articleParams.put("Category", "Settings");
        articleParams.put("Action", getFlurryAction());
        FlurryAgent.logEvent("Editor", articleParams);
    }

    /**
     * Maps each social share type to its click label. Any other type, including SAVE, falls to
     * "Save click".
     */
    public String getFlurryAction() {
        String event;

        switch (getShareType()) {
            case FACEBOOK:
                event = "Facebook share click";
                break;
            case MESSENGER:
                event = "Messenger share click";
                break;
            case WHATSAPP:
                event = "Whatsapp share click";
                break;
            case TWITTER:
                event = "Twitter share click";
                break;
            case INSTAGRAM:
                event = "Instagram share click";
                break;
            case SNAPCHAT:
                event = "Snapchat share click";
                break;
            case MUSICALLY:
                event = "Musically share click";
                break;
            default:
                event = "Save click";
                break;
        }
        return event;
    }
}
