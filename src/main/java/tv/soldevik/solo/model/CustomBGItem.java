/*
 * Describes a selectable background made of an icon image and a movie, and resolves where each
 * comes from: a resource bundled in the app, a file already downloaded to local storage, or a
 * remote URL. Subclasses decide whether the item is bundled and build the remote URLs. This class
 * maps those URLs to local file paths through Utils and checks those files for existence. Equality
 * and hashing use only the title.
 */
package tv.soldevik.solo.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

import tv.soldevik.solo.utils.Utils;

public abstract class CustomBGItem extends SelectableItem {
    String title;
    String icon;
    String movie;
    boolean isDownloading;

    /**
     * Resolved icon URI, filled on the first getIconUri call and reused after that.
     */
    private String mIconUri;
    /**
     * Resolved movie URI; stays null while the movie is neither bundled nor cached.
     */
    private Uri mMovieUri;

    public CustomBGItem(String title, String icon, String movie) {
        this.title = title;
        this.icon = icon;
        this.movie = movie;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMovie() {
        return movie;
    }

    public void setMovie(String movie) {
        this.movie = movie;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void setDownloading(boolean downloading) {
        isDownloading = downloading;
    }


    /**
     * True only when both the icon file and the movie file exist locally.
     */
    public boolean isCached(Context context){
        return isIconCached(context) && isMovieCached(context);
    }

    /**
     * Bundled items decode the drawable looked up by the icon name; other items decode the cached
     * file, and null is returned when neither applies.
     */
    public Bitmap getIconBitmap(Context context) {
        Bitmap bgItemPreview = null;
        if (isAvailableByDefault()) {
            bgItemPreview = BitmapFactory.decodeResource(context.getResources(), getIconResId(context));
        } else if (isIconCached(context)) {
            bgItemPreview = BitmapFactory.decodeFile(getIconFileName(context));
        }
        return bgItemPreview;
    }

    /**
     * Checks bundled, then cached, then falls back to the remote icon URL. Because the result is
     * kept, a file downloaded after the first call does not change the returned value.
     */
    public String getIconUri(Context context){
        if (mIconUri == null) {
            if (isAvailableByDefault()) {
                mIconUri = Utils.drawableResIdToUri(getIconResId(context));
            } else if (isIconCached(context)) {
                mIconUri = Uri.fromFile(new File(getIconFileName(context))).toString();
            } else {
                mIconUri = getUrlToIcon();
            }
        }
        return mIconUri;
    }

    /**
     * Unlike getIconUri there is no remote fallback, so the result is null until the movie is
     * bundled or cached, and each later call tries again.
     */
    public Uri getMovieUri(Context context){
        if (mMovieUri == null) {
            if (isAvailableByDefault()) {
                mMovieUri = Utils.rawResToUri(context, getMovieResId(context));
            } else if (isMovieCached(context)) {
                String pathToMovie = Utils.getBackgroundResourcesFileFromUrl(context,getUrlToMovie());
                mMovieUri = Uri.parse(pathToMovie);
            }
        }
        return mMovieUri;
    }



    /**
     * Bundled items never need a download; others need one unless both files are already local.
     */
    public boolean needToDownload(Context context){
        return !isAvailableByDefault() && !isCached(context);
    }

    private boolean isIconCached(Context context){
        return new File(getIconFileName(context)).exists();
    }

    private boolean isMovieCached(Context context){
        return new File(getMovieFileName(context)).exists();
    }

    private String getIconFileName(Context context) {
        return Utils.getBackgroundResourcesFileFromUrl(context, getUrlToIcon());
    }

    private String getMovieFileName(Context context) {
        return Utils.getBackgroundResourcesFileFromUrl(context, getUrlToMovie());
    }

    public abstract boolean isAvailableByDefault();

    /**
     * getIdentifier resolves the icon name to a drawable ID in this package and returns 0 when no
     * such resource exists.
     */
    private int getIconResId(Context context) {
        return context.getResources().getIdentifier(icon, "drawable",context.getPackageName());
    }

    private int getMovieResId(Context context) {
        return context.getResources().getIdentifier(movie, "raw", context.getPackageName());
    }

    public abstract String getUrlToIcon();

    public abstract String getUrlToMovie();



    @Override
public String toString() {
        return "CustomBGItem{" +
        "title='" + title + '\'' +
        ", mSelected=" + isSelected() +
        ", icon='" + icon + '\'' +
        ", movie='" + movie + '\'' +
        '}';
        }

    /**
     * Any CustomBGItem with the same title is equal, so a photo item and a video item that share a
     * title compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        else if (o == this) return true;
        else if (!(o instanceof CustomBGItem)) return false;
        CustomBGItem item = (CustomBGItem) o;
        return title.equals(item.getTitle());
    }

    /**
     * From the title alone, as equals, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        return title != null ? title.hashCode() : 0;
    }


}
