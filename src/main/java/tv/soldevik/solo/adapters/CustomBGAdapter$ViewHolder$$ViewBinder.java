/*
 * Connects the four view fields of CustomBGAdapter.ViewHolder to their views in the preview item
 * layout through ButterKnife. bind looks up each id on the source and casts it into the matching
 * field, failing if a required view is absent. unbind clears the same four fields so the holder no
 * longer refers to those views.
 */
package tv.soldevik.solo.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;
import tv.soldevik.solo.view.CycleProgressBar;

public class CustomBGAdapter$ViewHolder$$ViewBinder<T extends CustomBGAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView throws when the id is not found, and the quoted field name appears in that
   * error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivPreviewImage, "field 'mIcon'");
    target.mIcon = finder.castView(view, R.id.ivPreviewImage, "field 'mIcon'");
    view = finder.findRequiredView(source, R.id.ivPreviewArrow, "field 'mIconArrow'");
    target.mIconArrow = finder.castView(view, R.id.ivPreviewArrow, "field 'mIconArrow'");
    view = finder.findRequiredView(source, R.id.cpbLoadingProgress, "field 'mLoadingProgress'");
    target.mLoadingProgress = finder.castView(view, R.id.cpbLoadingProgress, "field 'mLoadingProgress'");
    view = finder.findRequiredView(source, R.id.tvPreviewTitle, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.tvPreviewTitle, "field 'mTitle'");
  }

  @Override public void unbind(final T target) {
    target.mIcon = null;
    target.mIconArrow = null;
    target.mLoadingProgress = null;
    target.mTitle = null;
  }
}
