/*
 * Wires a ShareViewHolder to its layout: bind looks up the required iv_icon view, stores it in
 * mIcon and routes its clicks through a debouncing listener to onClickShareIcon, while unbind
 * clears mIcon again.
 */
package tv.soldevik.solo.adapters;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.soldevik.solo.R;

public class ShareAdapter$ShareViewHolder$$ViewBinder<T extends ShareAdapter.ShareViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.iv_icon, "field 'mIcon' and method 'onClickShareIcon'");
        target.mIcon = finder.castView(view, R.id.iv_icon, "field 'mIcon'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.onClickShareIcon();
            }
        });
    }

    @Override public void unbind(T target) {
        target.mIcon = null;
    }
}
