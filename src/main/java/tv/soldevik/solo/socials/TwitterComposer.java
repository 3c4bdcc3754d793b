/*
 * Builds an intent for a tweet with optional text and one optional image or video, then starts it
 * from the stored context. When the package check finds the Twitter app, the intent is an
 * ACTION_SEND aimed at that package. Otherwise it views the web compose URL, which carries only
 * the text.
 */
package tv.soldevik.solo.socials;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import tv.soldevik.solo.utils.Utils;

/**
 * Opens a tweet with the text and one picture or video: the Twitter app's share screen when it is
 * installed, else the web compose page, which takes the text only.
 */
public class TwitterComposer {

    private static final String TAG = "TwitterComposer";

    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String WEB_COMPOSE_URL = "https://twitter.com/intent/tweet";

    public static class Builder {
        private final Context mContext;
        private String mText;
        private Uri mMediaUri;
        private String mMediaType;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        /**
         * image and video share the same fields, so whichever of the two is called last wins.
         */
        public Builder image(Uri imageUri) {
            mMediaUri = imageUri;
            mMediaType = "image/jpeg";
            return this;
        }

        public Builder video(Uri videoUri) {
            mMediaUri = videoUri;
            mMediaType = "video/*";
            return this;
        }

        public void show() {
            final Intent intent;
            if (Utils.isPackageInstalled(TWITTER_PACKAGE, mContext)) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(TWITTER_PACKAGE);
                // With no media the type is plain text. With media it is the type set by the last
                // image or video call.
                intent.setType(mMediaUri != null ? mMediaType : "text/plain");
                if (mText != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, mText);
                }
                if (mMediaUri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, mMediaUri);
                }
            } else {
                final Uri.Builder url = Uri.parse(WEB_COMPOSE_URL).buildUpon();
                if (mText != null) {
                    // Uri.Builder encodes the value, so "hi there" becomes text=hi%20there.
                    url.appendQueryParameter("text", mText);
                }
                intent = new Intent(Intent.ACTION_VIEW, url.build());
            }
            Log.d(TAG, "show " + intent);
            mContext.startActivity(intent);
        }
    }
}
