/*
 * Shows a list of tracks where each row displays either the artist name or the album name with its
 * artist beneath, depending on a mode string given at construction. Rows are inflated in
 * onCreateViewHolder, registered with the selection base class, and filled by ViewHolder.bind.
 * bind sets the text, starts an asynchronous cover load through the shared ImageLoader and wires
 * the row click to the listener held by SelectableAdapter. The image options are built once in a
 * static block and shared by every instance.
 */
package tv.soldevik.solo.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.soldevik.solo.R;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.view.SquareRoundedImageView;

/**
 * Lists tracks by artist or by album, chosen by mArtistOrAlbum; single selection is handled by
 * SelectableAdapter.
 */
public class ArtAlbAdapter extends SelectableAdapter<ArtAlbAdapter.ViewHolder> {

    /**
     * Shared by all instances and set once in the static initializer at the end of the class,
     * before any row can be bound.
     */
    private static DisplayImageOptions displayImageOptions;
    private List<TrackItem> mData;
    /**
     * Compared with the exact strings "artist" and "album" in bind; any other value leaves the
     * main text as it was inflated.
     */
    private String mArtistOrAlbum;

    public ArtAlbAdapter(List<TrackItem> data, OnItemClickListener listener, String artistOrAlbum) {
        super(listener);
        mData = data;
        mArtistOrAlbum = artistOrAlbum;
    }

    @Override
    public ArtAlbAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.art_alb_list_item, parent, false);
        final ArtAlbAdapter.ViewHolder viewHolder = new ArtAlbAdapter.ViewHolder(v);
        // Registers the holder so selection changes made in SelectableAdapter can reach its view.
        onViewHolderCreated(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ArtAlbAdapter.ViewHolder holder, final int position) {
        holder.bind(mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    protected SelectableItem getItem(int position) {
        // Out-of-range positions, including -1, give null rather than throwing.
        return position >= 0 && position < getItemCount() ? mData.get(position) : null;
    }

    public class ViewHolder extends SelectableAdapter.SelectableViewHolder {

        private SquareRoundedImageView mImage;
        private TextView mMainName;
        private TextView mSecondaryName;
        private View mRootView;

        public ViewHolder(View view) {
            super(view);
            // Holders of this adapter are not reused, so each bind starts from a freshly inflated
            // row; this is why artist mode never has to hide mSecondaryName again.
            setIsRecyclable(false);
            mRootView = view;
            mImage = (SquareRoundedImageView) view.findViewById(R.id.ivCover);
            mMainName = (TextView) view.findViewById(R.id.tvMainName);
            mSecondaryName = (TextView) view.findViewById(R.id.tvSecondName);
        }

        public void bind(final TrackItem item, final int position) {
            // equals is called on mArtistOrAlbum, so a null mode throws a NullPointerException
            // here.
            if (mArtistOrAlbum.equals("artist"))
                mMainName.setText(item.getArtistName());
            if (mArtistOrAlbum.equals("album")) {
                mMainName.setText(item.getAlbumName());
                mSecondaryName.setVisibility(View.VISIBLE);
                mSecondaryName.setText(item.getArtistName());
            }

            // The load is asynchronous; the static options show the placeholder while loading, on
            // failure and for an empty cover URI.
            ImageLoader.getInstance().displayImage(item.getCover(), mImage, displayImageOptions);

            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOnItemClickListener() != null) {
                        // position is the value captured when the row was bound, not read again at
                        // click time.
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });
        }
    }

    static {
        // RGB_565 uses two bytes per pixel instead of four, halving the memory each cover needs;
        // covers are cached in memory and on disk, and the view is cleared before each load so an
        // earlier cover does not show through.
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.ic_audio_placeholder)
                .showImageOnFail(R.drawable.ic_audio_placeholder)
                .showImageOnLoading(R.drawable.ic_audio_placeholder)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true).considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
    }
}
