/*
 * Value object built from MediaStore rows and passed between screens as a Parcelable. The five
 * strings travel through the parcel in the order they are written. mPlaying and the selection
 * state of SelectableItem are not written, so an item rebuilt from a parcel starts with mPlaying
 * false.
 */
package tv.soldevik.solo.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One audio track of the device's MediaStore: its file, names and album cover, with the
 * selection flag of the lists and whether its preview is playing.
 */
public class TrackItem extends SelectableItem implements Parcelable {

    private String mData;
    private String mTrackName;
    private String mArtistName;
    private String mAlbumName;
    private String mCover;
    /**
     * Preview state for the list UI only; it is never parcelled.
     */
    private boolean mPlaying;

    public TrackItem(String data, String trackName, String artistName, String albumName, String cover) {
        mData = data;
        mTrackName = trackName;
        mArtistName = artistName;
        mAlbumName = albumName;
        mCover = cover;
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. Reordering only one side
     * would swap fields, for example track name and artist.
     */
    protected TrackItem(Parcel in) {
        mData = in.readString();
        mTrackName = in.readString();
        mArtistName = in.readString();
        mAlbumName = in.readString();
        mCover = in.readString();
    }

    /**
     * The path of the audio file.
     */
    public String getData() {
        return mData;
    }

    public String getTrackName() {
        return mTrackName;
    }

    public String getArtistName() {
        return mArtistName;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    /**
     * The album art as a content URI string for the image loader.
     */
    public String getCover() {
        return mCover;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
    }

    /**
     * TextUtils.equals counts two null names as equal. The item passed in must not be null.
     */
    public boolean equalsByArtist(TrackItem item) {
        return TextUtils.equals(mArtistName, item.getArtistName());
    }

    /**
     * Same rule as equalsByArtist, applied to the album name.
     */
    public boolean equalsByAlbum(TrackItem item) {
        return TextUtils.equals(mAlbumName, item.getAlbumName());
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mData);
        dest.writeString(mTrackName);
        dest.writeString(mArtistName);
        dest.writeString(mAlbumName);
        dest.writeString(mCover);
    }

    /**
     * The platform uses this Creator to rebuild single items and arrays of them from a parcel.
     */
    public static final Creator<TrackItem> CREATOR = new Creator<TrackItem>() {
        @Override
        public TrackItem createFromParcel(Parcel in) {
            return new TrackItem(in);
        }

        @Override
        public TrackItem[] newArray(int size) {
            return new TrackItem[size];
        }
    };
}
