/*
 * Picks the share helper for a share target: getHelper maps each ShareItemType to a helper class,
 * builds it from the same context, video type and path, and returns a new instance on every call.
 */
package tv.soldevik.solo.socials;

import android.content.Context;

import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.socials.helpers.BaseShareHelper;
import tv.soldevik.solo.socials.helpers.FacebookShareHelper;
import tv.soldevik.solo.socials.helpers.InstagramShareHelper;
import tv.soldevik.solo.socials.helpers.MessengerShareHelper;
import tv.soldevik.solo.socials.helpers.MusicallyShareHelper;
import tv.soldevik.solo.socials.helpers.SaveToDiskShareHelper;
import tv.soldevik.solo.socials.helpers.SnapChatShareHelper;
import tv.soldevik.solo.socials.helpers.TwitterShareHelper;
import tv.soldevik.solo.socials.helpers.WhatsAppShareHelper;

public class ShareFactory {
    /**
     * Callers get a BaseShareHelper and need not know the concrete class; a null itemType throws
     * NullPointerException at the switch.
     */
    public static BaseShareHelper getHelper(ShareItemType itemType, Context context, int videoType, String path) {
        BaseShareHelper baseShareHelper;

        switch (itemType) {
            case FACEBOOK:
                baseShareHelper = new FacebookShareHelper(context, videoType, path);
                break;
            case MESSENGER:
                baseShareHelper = new MessengerShareHelper(context, videoType, path);
                break;
            case MUSICALLY:
                baseShareHelper = new MusicallyShareHelper(context, videoType, path);
                break;
            case INSTAGRAM:
                baseShareHelper = new InstagramShareHelper(context, videoType, path);
                break;
            case WHATSAPP:
                baseShareHelper = new WhatsAppShareHelper(context, videoType, path);
                break;
            case TWITTER:
                baseShareHelper = new TwitterShareHelper(context, videoType, path);
                break;
            case SNAPCHAT:
                baseShareHelper = new SnapChatShareHelper(context, videoType, path);
                break;
            // Any type without its own case falls back to SaveToDiskShareHelper, so the method
            // never returns null.
            default:
                baseShareHelper = new SaveToDiskShareHelper(context, videoType, path);
                break;

        }

        return baseShareHelper;
    }
}
