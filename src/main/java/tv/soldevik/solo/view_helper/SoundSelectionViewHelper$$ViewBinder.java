package tv.soldevik.solo.view_helper;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Fills the helper's fields from the given source. findRequiredView throws if a view is missing,
 * so a missing view fails at bind time, not on first use.
 */
public class SoundSelectionViewHelper$$ViewBinder<T extends SoundSelectionViewHelper> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131755297, "field 'mAddSoundButton'");
    target.mAddSoundButton = finder.castView(view, 2131755297, "field 'mAddSoundButton'");
    view = finder.findRequiredView(source, 2131755298, "field 'mTrackTitleTextView'");
    target.mTrackTitleTextView = finder.castView(view, 2131755298, "field 'mTrackTitleTextView'");
  }

  /**
   * Clears the references so the views are not held after unbind.
   */
  @Override public void unbind(T target) {
    target.mAddSoundButton = null;
    target.mTrackTitleTextView = null;
  }
}
