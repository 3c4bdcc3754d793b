/*
 * Binds PageImageFragment's phone picture, icon and description views from a layout source and
 * nulls them on unbind. All three are required, so a layout missing any id fails at bind time,
 * with the quoted field name in the error.
 */
package tv.soldevik.solo.fragments.intro;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;

public class PageImageFragment$$ViewBinder<T extends PageImageFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ivPagePhonePicture, "field 'mPhonePicture'");
    target.mPhonePicture = finder.castView(view, R.id.ivPagePhonePicture, "field 'mPhonePicture'");
    view = finder.findRequiredView(source, R.id.ivPageIcon, "field 'mPageIcon'");
    target.mPageIcon = finder.castView(view, R.id.ivPageIcon, "field 'mPageIcon'");
    view = finder.findRequiredView(source, R.id.tvPageDescription, "field 'mPageDescriptionText'");
    target.mPageDescriptionText = finder.castView(view, R.id.tvPageDescription, "field 'mPageDescriptionText'");
  }

  @Override public void unbind(T target) {
    target.mPhonePicture = null;
    target.mPageIcon = null;
    target.mPageDescriptionText = null;
  }
}
