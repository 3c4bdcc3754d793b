/*
 * Binds TrackItem rows for the audio lists on top of SelectableAdapter, which gets the item click
 * listener and each new holder. Each bind sets the selection, the play or pause icon, the names
 * and the cover, and attaches fresh click handlers that capture that item and position. Covers
 * load through the global ImageLoader with one shared set of options, so the loader must already
 * be initialised, as SoloApp does at startup.
 */
package tv.soldevik.solo.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.soldevik.solo.R;
import tv.soldevik.solo.listeners.OnTrackChosenListener;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.view.SquareRoundedImageView;

/**
 * Lists tracks: a tap on a row goes to the item click listener (preview), the tick of a row to
 * the track chosen listener. Rows show the item's selected and playing flags.
 */
public class TrackAdapter extends SelectableAdapter<TrackAdapter.ViewHolder> {

    /**
     * Shared by every row and every adapter; assigned once in the static block at the end of the
     * class.
     */
    private static DisplayImageOptions displayImageOptions;
    private List<TrackItem> mData;
    private OnTrackChosenListener mOnTrackChosenListener;

    public TrackAdapter(List<TrackItem> data, OnItemClickListener listener,
            OnTrackChosenListener onTrackChosenListener) {
        super(listener);
        mData = data;
        mOnTrackChosenListener = onTrackChosenListener;
    }

    @Override
    public TrackAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);
        final TrackAdapter.ViewHolder viewHolder = new TrackAdapter.ViewHolder(v);
        // Hands the new holder to the base adapter before any bind.
        onViewHolderCreated(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TrackAdapter.ViewHolder holder, int position) {
        holder.bind(mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        return mData == null ? 0 : mData.size();
    }

    @Override
    protected SelectableItem getItem(int position) {
        // Out-of-range positions, including -1, give null rather than an exception.
        return position >= 0 && position < getItemCount() ? mData.get(position) : null;
    }

    public class ViewHolder extends SelectableAdapter.SelectableViewHolder {

        private SquareRoundedImageView mImage;
        private ImageView mPlayState;
        private TextView mTrackName;
        private TextView mArtistName;
        private View mChooseButton;
        private View mRootView;

        public ViewHolder(View view) {
            super(view);
            mRootView = view;
            mImage = (SquareRoundedImageView) view.findViewById(R.id.ivCover);
            mPlayState = (ImageView) view.findViewById(R.id.ivPlayState);
            mTrackName = (TextView) view.findViewById(R.id.tvTrackName);
            mArtistName = (TextView) view.findViewById(R.id.tvArtistName);
            mChooseButton = view.findViewById(R.id.ivChooseTrack);
        }

        public void bind(final TrackItem item, final int position) {
            super.bind(item, position);
            setSelected(item.isSelected());
            // Pause icon while the item is playing, play icon otherwise; a change shows only after
            // the row is bound again.
            mPlayState.setImageResource(item.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            mTrackName.setText(item.getTrackName());
            mArtistName.setText(item.getArtistName());
            // A null or empty cover URI gets the placeholder without a load.
            ImageLoader.getInstance().displayImage(item.getCover(), mImage, displayImageOptions);

            // Listeners are replaced on every bind, so a recycled row never fires for the item it
            // showed before; the position is the one at bind time.
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });
            mChooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, the tick does nothing.
                    if (mOnTrackChosenListener != null) {
                        mOnTrackChosenListener.onTrackChosen(item);
                    }
                }
            });
        }
    }

    static {
        // The placeholder shows while loading, for an empty URI and on failure. RGB_565 uses two
        // bytes a pixel instead of four. Images are cached in memory and on disk, and
        // resetViewBeforeLoading clears a recycled view so the old cover is not shown while the
        // new one loads.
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
