/*
 * Shows a RecyclerView list of share icons backed by a list of ShareItem. The RecyclerView
 * callbacks delegate to the typed createShareViewHolder and bindShareViewHolder, and each holder
 * shows its item's drawable. A holder keeps the item and position from its last bind, so a tap on
 * the icon reports them to the listener held by SelectableAdapter. getItem exposes the same list
 * to the parent adapter as SelectableItem.
 */
package tv.soldevik.solo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import tv.soldevik.solo.R;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.ShareItem;

public class ShareAdapter extends SelectableAdapter {

    private ArrayList<ShareItem> items = new ArrayList<>();

    public ShareAdapter(OnItemClickListener listener, ArrayList<ShareItem> items) {
        super(listener);
        // The given list reference is kept as is, so later changes to it show in the count and in
        // bindings; a null list would throw at the first getItemCount.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createShareViewHolder(parent, viewType);
    }

    public ShareViewHolder createShareViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_share_button, parent, false);
        ShareViewHolder holder = new ShareViewHolder(view);
        // Each new holder is handed to the base adapter before it is returned.
        onViewHolderCreated(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ShareViewHolder instances.
        bindShareViewHolder((ShareViewHolder) holder, position);
    }

    public void bindShareViewHolder(ShareViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected SelectableItem getItem(int position) {
        return items.get(position);
    }

    class ShareViewHolder extends SelectableViewHolder {

        @Bind(R.id.iv_icon)
        ImageView mIcon;

        private ShareItem item;
        private int position;

        ShareViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(ShareItem item, int position) {
            // The base bind runs first; the item and position are then stored so the click handler
            // can report them.
            super.bind(item, position);
            this.item = item;
            this.position = position;
            showIcon();
        }

        private void showIcon() {
            mIcon.setImageResource(item.getDrawableResId());
        }

        @OnClick(R.id.iv_icon)
        public void onClickShareIcon() {
            // Taps are ignored while no listener is set.
            if (getOnItemClickListener() != null) {
                getOnItemClickListener().onItemClick(item, position);
            }
        }
    }
}
