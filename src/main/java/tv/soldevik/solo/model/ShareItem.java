/*
 * List item for a share sheet shown through FastAdapter, where each item carries a share target
 * type and an icon drawable resource. getTitle maps the type to a localized string from the given
 * Context, and bindView fills the ViewHolder's icon. Equality combines AbstractItem's equality
 * with the type, and hashCode is built from the same two parts so equal items hash alike.
 */
package tv.soldevik.solo.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.mikepenz.fastadapter.items.AbstractItem;

import tv.soldevik.solo.R;
import tv.soldevik.solo.enums.ShareItemType;

public class ShareItem extends AbstractItem<ShareItem, ShareItem.ViewHolder> {
    private static final String TAG = ShareItem.class.getSimpleName();
    /**
     * The Context is kept for the item's lifetime and is used only to look up title strings.
     */
    private final Context mContext;
    private final int mIconResID;
    private ShareItemType mItemType;

    public ShareItem(Context context, ShareItemType type, int iconResId) {
        mContext = context;
        mItemType = type;
        mIconResID = iconResId;
    }

    public ShareItemType getItemType() {
        return mItemType;
    }

    /**
     * Each share target case reads its own string resource; a type with no case returns the empty
     * string.
     */
    public String getTitle() {
        String title = "";
        switch (mItemType) {
            case FACEBOOK:
                title = mContext.getString(R.string.share_facebook);
                break;
            case MESSENGER:
                title = mContext.getString(R.string.share_messenger);
                break;
            case WHATSAPP:
                title = mContext.getString(R.string.share_whatsapp);
                break;
            case MUSICALLY:
                title = mContext.getString(R.string.share_musically);
                break;
            case TWITTER:
                title = mContext.getString(R.string.share_twitter);
                break;
            case INSTAGRAM:
                title = mContext.getString(R.string.share_instagram);
                break;
            case SNAPCHAT:
                title = mContext.getString(R.string.snap_chat);
                break;
            case SAVE:
                title = mContext.getString(R.string.share_save);
                break;
        }
        return title;
    }

    public int getDrawableResId() {
        return mIconResID;
    }

    /**
     * Returns the same view type for every ShareItem, so the adapter treats them all as one layout
     * kind.
     */
    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.share_item_layout;
    }

    /**
     * The superclass runs first, then the holder sets the icon from mIconResID.
     */
    @Override
    public void bindView(ViewHolder viewHolder) {
        super.bindView(viewHolder);
        viewHolder.bind(this);
    }

    @Override
    public String toString() {
        return "ShareItem " + mItemType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ShareItem shareItem = (ShareItem) o;

        return mItemType == shareItem.mItemType;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mItemType != null ? mItemType.hashCode() : 0);
        return result;
    }

    /**
     * ButterKnife.bind in the constructor fills mIcon, so the field is set before bind can be
     * called.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.ivShareIcon)
        ImageView mIcon;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(ShareItem item) {
            mIcon.setImageResource(item.getDrawableResId());
        }
    }

}
