/*
 * Copies an AudioArtAlbFragment's list and empty-message views out of its inflated layout into the
 * fragment's fields. bind looks up each view by id, fails if the id is missing from the layout,
 * and casts it to the field's type.
 */
package tv.soldevik.solo.fragments.audio;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.soldevik.solo.R;

public class AudioArtAlbFragment$$ViewBinder<T extends tv.soldevik.solo.fragments.audio.AudioArtAlbFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.rvAudioList, "field 'mArtAlbRecyclerView'");
    target.mArtAlbRecyclerView = finder.castView(view, R.id.rvAudioList, "field 'mArtAlbRecyclerView'");
    view = finder.findRequiredView(source, R.id.tvEmptyMessage, "field 'mMessageTextView'");
    target.mMessageTextView = finder.castView(view, R.id.tvEmptyMessage, "field 'mMessageTextView'");
  }

  @Override
  public void unbind(T target) {
    // Clearing both references means the fragment no longer holds views once they are unbound.
    target.mArtAlbRecyclerView = null;
    target.mMessageTextView = null;
  }
}
