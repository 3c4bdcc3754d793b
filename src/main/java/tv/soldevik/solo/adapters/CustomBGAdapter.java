/*
 * Lists selectable background items as preview tiles, each with an icon, a title, a download arrow
 * and a spinning progress indicator. The owner can replace the whole list with setData or swap
 * single items by position. bind reads each item's download state to decide whether the arrow and
 * the spinner appear. A click shows the spinner at once, before the item is passed to the
 * listener, and holders register with SelectableAdapter so selection highlighting can change
 * without a rebind.
 */
package tv.soldevik.solo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.soldevik.solo.R;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.view.CycleProgressBar;

public class CustomBGAdapter extends SelectableAdapter<CustomBGAdapter.ViewHolder> {

    private static final String TAG = "CustomBGAdapter";
    private static DisplayImageOptions displayImageOptions;
    private List<CustomBGItem> mData;
    /**
     * Passed to each item when asking whether it needs a download and when resolving its icon URI.
     */
    private Context context;
    private ImageLoader imageLoader;


    public CustomBGAdapter(Context context, List<CustomBGItem> items, OnItemClickListener listener) {
        super(listener);
        this.context = context;
        mData = items;
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Replaces the list reference, not a copy, and redraws every row.
     */
    public void setData(List<CustomBGItem> items) {
        mData = items;
        notifyDataSetChanged();
    }

    /**
     * Changes the backing list without notifying RecyclerView, so a row already on screen keeps
     * showing the old item until something rebinds it; List.set throws IndexOutOfBoundsException
     * for a position outside the list.
     */
    public void updateItem(CustomBGItem customBGItem, int position) {
        mData.set(position, customBGItem);
    }

    /**
     * Same replacement as updateItem, followed by a rebind of that single row.
     */
    public void notifyUpdateItem(CustomBGItem customBGItem, int position) {
        mData.set(position, customBGItem);
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_item_layout, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        onViewHolderCreated(viewHolder);
        return viewHolder;
    }

    @Override
    protected SelectableItem getItem(int position) {
        return position >= 0 && position < getItemCount() ? mData.get(position) : null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * Starts the spinner only when it is not already spinning, so rebinding a downloading item
     * does not restart the animation; any item that is not downloading hides and stops it.
     */
    private void initProgressBar(CustomBGItem item, CycleProgressBar cycleProgressBar) {
        if (item.isDownloading()) {
            if (!cycleProgressBar.isSpinning()) {
                cycleProgressBar.setVisibility(View.VISIBLE);
                cycleProgressBar.startSpinning();
            }
        } else {
            cycleProgressBar.setVisibility(View.GONE);
            cycleProgressBar.stopSpinning();
        }
    }

    class ViewHolder extends SelectableViewHolder {
        @Bind(R.id.ivPreviewImage)
        ImageView mIcon;
        @Bind(R.id.ivPreviewArrow)
        ImageView mIconArrow;
        @Bind(R.id.tvPreviewTitle)
        TextView mTitle;
        @Bind(R.id.cpbLoadingProgress)
        CycleProgressBar mLoadingProgress;

        private final View mRootView;

        public ViewHolder(View view) {
            super(view);
            // Fills the @Bind fields through the matching ViewBinder before any bind call uses
            // them.
            ButterKnife.bind(this, view);
            mRootView = view;
        }

        public void bind(final CustomBGItem item, final int position) {
            super.bind(item, position);
            // Read once at bind time, and the click handler uses this captured value, so it
            // reflects the item's state as of the last bind.
            final boolean needToDownload = item.needToDownload(context);

            mTitle.setText(item.getTitle());
            // Reset first because a holder can be reused for another item; the arrow is shown
            // again below only for items that still need a download.
            mIconArrow.setVisibility(View.GONE);

            imageLoader.displayImage(item.getIconUri(context), mIcon, displayImageOptions);


            initProgressBar(item, mLoadingProgress);

            if (needToDownload) {
                mIconArrow.setVisibility(View.VISIBLE);
            }

            // Restores highlighting from the item's own flag, since a reused holder may still
            // carry the previous item's state.
            mRootView.setSelected(item.isSelected());
            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOnItemClickListener() != null) {
                        // Swaps the arrow for the spinner right away, before the listener starts
                        // any work, so the tap shows a result at once.
                        if (needToDownload) {
                            mIconArrow.setVisibility(View.INVISIBLE);
                            mLoadingProgress.setVisibility(View.VISIBLE);
                            mLoadingProgress.startSpinning();
                        }
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });
        }
    }

    static {
        // Plain colour placeholders while loading, for an empty URI and on failure; icons are
        // cached in memory only, not on disk.
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageForEmptyUri(R.color.switch_bg_unchecked_color)
                .showImageOnFail(R.color.switch_bg_unchecked_color)
                .showImageOnLoading(R.color.switch_bg_unchecked_color)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheOnDisk(false).considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
    }
}
