/*
 * Presents media items as square image tiles that allow a single selection. The root view of each
 * row is itself the image view, so bind sets the selected state, the click handler and an
 * asynchronous load from the item's URI all on that one view.
 */
package tv.soldevik.solo.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.soldevik.solo.R;
import tv.soldevik.solo.model.MediaItem;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.view.SquareRoundedImageView;

public class MediaItemAdapter extends SelectableAdapter<MediaItemAdapter.ViewHolder> {

    private static DisplayImageOptions displayImageOptions;
    /**
     * Held as given; a null list yields zero rows through getItemCount.
     */
    private final List<MediaItem> mData;

    public MediaItemAdapter(List<MediaItem> items, OnItemClickListener listener) {
        super(listener);
        mData = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_item_preview_layout, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        onViewHolderCreated(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.bind(mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    protected SelectableItem getItem(int position) {
        // Returns null for any position outside the list rather than throwing.
        return position >= 0 && position < getItemCount() ? mData.get(position) : null;

    }

    class ViewHolder extends SelectableViewHolder {
        SquareRoundedImageView mImage;

        public ViewHolder(View view) {
            super(view);
            // The inflated layout root must be a SquareRoundedImageView, or this cast throws
            // ClassCastException.
            mImage = (SquareRoundedImageView) view;
        }

        public void bind(final MediaItem item, final int position) {
            super.bind(item, position);
            // Applied on every bind because holders are reused between items.
            mImage.setSelected(item.isSelected());
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });

            // toString is called on item.getUri(), so each item must supply a non-null URI.
            ImageLoader.getInstance().displayImage(item.getUri().toString(), mImage, displayImageOptions);
        }
    }

    static {
        // A file placeholder for an empty URI or a failed load and a plain colour while loading;
        // images are cached in memory and on disk in RGB_565 to halve bitmap memory.
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.file_place_holder)
                .showImageOnFail(R.drawable.file_place_holder)
                .showImageOnLoading(R.color.switch_bg_unchecked_color)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(true).considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
    }
}
