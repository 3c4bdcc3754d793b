/*
 * Binds the icon field of ShareItem.ViewHolder to the view with id ivShareIcon. bind looks up the
 * required view and casts it into the field, and unbind sets the field back to null so the holder
 * no longer refers to the view.
 */
package tv.soldevik.solo.model;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;

public class ShareItem$ViewHolder$$ViewBinder<T extends ShareItem.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.ivShareIcon, "field 'mIcon'");
        target.mIcon = finder.castView(view, R.id.ivShareIcon, "field 'mIcon'");
    }

    @Override public void unbind(T target) {
        target.mIcon = null;
    }
}
