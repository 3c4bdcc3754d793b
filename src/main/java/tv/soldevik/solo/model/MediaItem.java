/*
 * Selectable list entry wrapping a media URI.
 */
package tv.soldevik.solo.model;

import android.net.Uri;

public class MediaItem extends SelectableItem{

    Uri mUri;

    public MediaItem(Uri uri) {
        this.mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
