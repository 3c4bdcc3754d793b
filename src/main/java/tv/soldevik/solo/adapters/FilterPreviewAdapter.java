/*
 * Shows filter previews as tiles, each showing the result of applying an item's filter model. When
 * an item has no rendered bitmap yet, bind shows a spinner and asks the FilterPreviewGenerator to
 * apply the filter. The callback stores the result on the item so later binds show it at once, and
 * it updates the row only if the holder still records the same position. Selection and clicks go
 * through SelectableAdapter.
 */
package tv.soldevik.solo.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import tv.soldevik.solo.R;
import tv.soldevik.solo.helpers.FilterPreviewGenerator;
import tv.soldevik.solo.model.FilterPreviewItem;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.view.CycleProgressBar;

public class FilterPreviewAdapter extends SelectableAdapter<FilterPreviewAdapter.ViewHolder> {

    private final List<FilterPreviewItem> mData;
    /**
     * Shared by all rows; every bind of an item without a cached bitmap sends it a new request.
     */
    private final FilterPreviewGenerator mFilterPreviewGenerator;

    public FilterPreviewAdapter(List<FilterPreviewItem> items, FilterPreviewGenerator filterPreviewGenerator, OnItemClickListener listener) {
        super(listener);
        mData = items;
        mFilterPreviewGenerator = filterPreviewGenerator;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_item_layout, parent, false);
        final ViewHolder viewHolder = new ViewHolder(v);
        onViewHolderCreated(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.bind(mData.get(position), position, mFilterPreviewGenerator);
    }

    @Override
    public int getItemCount() {
        // Counts only items whose isVisible() is true, walking the whole list on every call; for
        // example, three items with the second one hidden give 2.
        int visibleItemsCount = 0;
        if (mData != null) {
            for (FilterPreviewItem item : mData) {
                visibleItemsCount += item.isVisible() ? 1 : 0;
            }
        }
        return visibleItemsCount;
    }

    @Override
    protected SelectableItem getItem(int position) {
        // Returns null for any position outside 0 to getItemCount() minus 1.
        return position >= 0 && position < getItemCount() ? mData.get(position) : null;
    }

    class ViewHolder extends SelectableViewHolder {
        private static final String TAG = "FilterPreviewVH";
        @Bind(R.id.ivPreviewImage)
        ImageView mImagePreview;
        @Bind(R.id.tvPreviewTitle)
        TextView mTitleTextView;
        @Bind(R.id.cpbLoadingProgress)
        CycleProgressBar mLoadingProgress;

        private final View mRootView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            mRootView = view;
            // Padding in pixels, applied once per holder so the spinner sits inside the tile.
            int pad = 16;
            mLoadingProgress.setPadding(pad, pad, pad, pad);
        }

        public void bind(final FilterPreviewItem item, final int position, FilterPreviewGenerator generator) {
            // Records the position, which the asynchronous callback below compares against to see
            // whether this holder has since been bound elsewhere.
            super.bind(item, position);
            mRootView.setSelected(item.isSelected());

            mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });

            mTitleTextView.setText(item.getTitle());
            // A cached bitmap is shown straight away, without calling the generator.
            if (item.hasFilteredBitmap()) {
                mImagePreview.setImageBitmap(item.getFilteredBitmap());
                changeLoadingProgress(false);
            } else {
                // The spinner keeps running until the callback delivers a usable bitmap for this
                // same position.
                changeLoadingProgress(true);
                generator.applyFilter(item.getFilterModel(), new FilterPreviewGenerator.OnFilterAppliedListener() {
                    @Override
                    public void onFilterApplied(Bitmap filteredBitmap) {
                        // A null or recycled bitmap is ignored and the spinner keeps running. A
                        // row rebound to another item meanwhile keeps showing that item.
                        if(filteredBitmap != null && !filteredBitmap.isRecycled()) {
                            if (getBoundItemPosition() == position) {
                                mImagePreview.setImageBitmap(filteredBitmap);
                                changeLoadingProgress(false);
                            }
                            // Cached even when the row has moved on, so the next bind of this item
                            // skips the generator.
                            item.setFilteredBitmap(filteredBitmap);
                        }
                    }
                });
            }
        }

        /**
         * INVISIBLE rather than GONE keeps the spinner's space in the layout, so the tile does not
         * shift when loading ends.
         */
        private void changeLoadingProgress(boolean active) {
            if(active) {
                mLoadingProgress.setVisibility(View.VISIBLE);
                mLoadingProgress.startSpinning();
            } else {
                mLoadingProgress.setVisibility(View.INVISIBLE);
                mLoadingProgress.stopSpinning();
            }
        }
    }
}
