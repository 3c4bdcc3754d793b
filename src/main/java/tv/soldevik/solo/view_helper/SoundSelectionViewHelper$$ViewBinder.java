/*
 * Sets both fields of SoundSelectionViewHelper from the source by id; findRequiredView throws if a
 * view is missing, and unbind clears both fields.
 */
package tv.soldevik.solo.view_helper;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;

public class SoundSelectionViewHelper$$ViewBinder<T extends SoundSelectionViewHelper> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ib_add_sound, "field 'mAddSoundButton'");
    target.mAddSoundButton = finder.castView(view, R.id.ib_add_sound, "field 'mAddSoundButton'");
    view = finder.findRequiredView(source, R.id.tv_track_title, "field 'mTrackTitleTextView'");
    target.mTrackTitleTextView = finder.castView(view, R.id.tv_track_title, "field 'mTrackTitleTextView'");
  }

  /**
   * Only the references are dropped; listeners already set on the views stay attached.
   */
  @Override public void unbind(T target) {
    target.mAddSoundButton = null;
    target.mTrackTitleTextView = null;
  }
}
