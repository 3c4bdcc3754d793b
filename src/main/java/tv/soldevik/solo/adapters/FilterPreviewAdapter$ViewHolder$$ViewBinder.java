/*
 * Connects the three view fields of FilterPreviewAdapter.ViewHolder to their views through
 * ButterKnife, using the same preview layout ids as the background tiles. bind finds each required
 * id on the source and casts it into its field, and unbind nulls those fields so the holder drops
 * its view references.
 */
package tv.soldevik.solo.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;
import tv.soldevik.solo.view.CycleProgressBar;

public class FilterPreviewAdapter$ViewHolder$$ViewBinder<T extends FilterPreviewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivPreviewImage, "field 'mImagePreview'");
    target.mImagePreview = finder.castView(view, R.id.ivPreviewImage, "field 'mImagePreview'");
    view = finder.findRequiredView(source, R.id.tvPreviewTitle, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.tvPreviewTitle, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.cpbLoadingProgress, "field 'mLoadingProgress'");
    target.mLoadingProgress = finder.castView(view, R.id.cpbLoadingProgress, "field 'mLoadingProgress'");
  }

  @Override public void unbind(final T target) {
    target.mImagePreview = null;
    target.mTitleTextView = null;
    target.mLoadingProgress = null;
  }
}
