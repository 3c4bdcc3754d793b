/*
 * Base for RecyclerView adapters that keep at most one selected item. It stores the selected
 * position and every holder passed to onViewHolderCreated. select and deselectAll flip the flag on
 * the item returned by getItem and update the matching holders' views directly, without notifying
 * RecyclerView. A view changes only when its holder was registered and its recorded bind position
 * matches.
 */
package tv.soldevik.solo.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import tv.soldevik.solo.model.SelectableItem;

/**
 * Helper class which handles selecting mechanism in current adapter.
 * Only one list item could be selected.
 */
public abstract class SelectableAdapter<VH extends SelectableAdapter.SelectableViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * -1 means nothing is selected.
     */
    private int mSelectedItemPos = -1;
    private final OnItemClickListener mOnItemClickListener;
    /**
     * Holders are only ever added here, so this list keeps every holder registered with the
     * adapter.
     */
    private ArrayList<SelectableViewHolder> mHoldersList = new ArrayList<SelectableViewHolder>();

    public SelectableAdapter(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    protected OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    protected abstract SelectableItem getItem(int position);

    public void onViewHolderCreated(SelectableViewHolder holder) {
        mHoldersList.add(holder);
    }

    public class SelectableViewHolder extends RecyclerView.ViewHolder {

        private final View mRootView;
        private int mPosition;

        public SelectableViewHolder(View itemView) {
            super(itemView);
            mRootView = itemView;
        }

        public void bind(SelectableItem item, int position) {
            mPosition = position;
        }

        public int getBoundItemPosition() {
            return mPosition;
        }

        public void setSelected(boolean isSelected) {
            mRootView.setSelected(isSelected);
        }
    }


    private void setSelectedViewHolder(int position, boolean selected) {
        // Matches by the position recorded at bind time, so every holder reporting that position
        // is updated, not just one.
        for (SelectableViewHolder selectableViewHolder : mHoldersList) {
            if (selectableViewHolder.getBoundItemPosition() == position) {
                selectableViewHolder.setSelected(selected);
            }
        }
    }

    public void select(int position, boolean notifyListener) {
        // Positions outside 0 to getItemCount() minus 1 are ignored, leaving the current selection
        // and the listener untouched.
        if (position >= 0 && position < getItemCount()) {
            // Clears the old selection first; the range check skips this when nothing is selected
            // or the old position no longer fits a shorter list.
            if (mSelectedItemPos > -1 && mSelectedItemPos < getItemCount()) {
                getItem(mSelectedItemPos).setSelected(false);
                setSelectedViewHolder(mSelectedItemPos, false);
            }
            mSelectedItemPos = position;
            getItem(mSelectedItemPos).setSelected(true);
            setSelectedViewHolder(mSelectedItemPos, true);
            // With notifyListener set, a selection made in code reaches the listener with the same
            // arguments as a row click.
            if (notifyListener && mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getItem(position), position);
            }
        }
    }

    public void deselectAll() {
        if (mSelectedItemPos > -1 && mSelectedItemPos < getItemCount()) {
            getItem(mSelectedItemPos).setSelected(false);
            setSelectedViewHolder(mSelectedItemPos, false);
        }
        // Reset even when the old position was out of range, so the next select has no previous
        // selection to clear.
        mSelectedItemPos = -1;
    }

    public int getSelectedItemPos() {
        return mSelectedItemPos;
    }

    public interface OnItemClickListener<T extends SelectableItem> {
        public void onItemClick(T item, int position);
    }
}
